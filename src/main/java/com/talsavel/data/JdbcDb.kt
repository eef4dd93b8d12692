package com.talsavel.data

import java.io.Closeable
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.util.Properties

/** A SQLite file over JDBC, queried with bound arguments through a [Cursor]. */
class JdbcDb private constructor(private val connection: Connection) : Closeable {

    /** Runs [sql] with [args] bound in order; the caller closes the cursor. */
    fun rawQuery(sql: String, args: Array<out Any?>?): Cursor {
        val statement = connection.prepareStatement(sql)
        return try {
            args?.forEachIndexed { i, a -> statement.setObject(i + 1, a) }
            Cursor(statement, statement.executeQuery())
        } catch (e: Exception) {
            statement.close()
            throw e
        }
    }

    override fun close() = connection.close()

    companion object {
        /** Opens [file] read-only; sqlite-jdbc maps open_mode=1 to SQLITE_OPEN_READONLY. */
        fun openReadOnly(file: File): JdbcDb = JdbcDb(
            DriverManager.getConnection(
                "jdbc:sqlite:${file.absolutePath}",
                Properties().apply { setProperty("open_mode", "1") },
            ),
        )
    }
}

/** One query's rows. Columns are 0-based here, as the DAO counts them. */
class Cursor internal constructor(
    private val statement: PreparedStatement,
    private val rows: ResultSet,
) : Closeable {
    fun moveToNext(): Boolean = rows.next()
    fun getLong(column: Int): Long = rows.getLong(column + 1)
    fun getString(column: Int): String = rows.getString(column + 1).orEmpty()
    override fun close() = statement.close()
}
