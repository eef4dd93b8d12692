package com.talsavel.data

/** The dictionary's SQL. One connection serves both lookups, so each query holds the lock. */
class DictionaryDao(private val db: JdbcDb) {

    /** Headwords equal to or starting with [text], ignoring case; the whole word first. */
    fun prefixHits(text: String, limit: Int): List<WordHit> = rows(
        "SELECT id, word, part_of_speech, summary, lower(word) = lower(?) FROM words " +
            "WHERE word LIKE ? ESCAPE '\\' ORDER BY 5 DESC, length(word), word LIMIT ?",
        text, escapeLike(text) + "%", limit,
    ) { c -> hit(c, if (c.getLong(4) == 1L) MatchTier.EXACT else MatchTier.PREFIX) }

    /** Headwords whose length lies within [min]..[max], the candidates for a near spelling. */
    fun hitsOfLength(min: Int, max: Int): List<WordHit> = rows(
        "SELECT id, word, part_of_speech, summary FROM words WHERE length(word) BETWEEN ? AND ?",
        min, max,
    ) { c -> hit(c, MatchTier.FUZZY) }

    /** Words with a sense whose definition holds every one of [terms] (lower-case letters and digits) as a word. */
    fun meaningHits(terms: List<String>, limit: Int): List<WordHit> = rows(
        "SELECT id, word, part_of_speech, summary FROM words w WHERE " +
            terms.joinToString(" AND ") {
                "EXISTS (SELECT 1 FROM senses s WHERE s.word_id = w.id " +
                    "AND ' ' || lower(s.definition) || ' ' GLOB ?)"
            } + " ORDER BY word LIMIT ?",
        *terms.map { "*[^a-z0-9]$it[^a-z0-9]*" }.toTypedArray(), limit,
    ) { c -> hit(c, MatchTier.MEANING) }

    /** The id of the headword spelled [text], ignoring case. */
    fun exactId(text: String): Long? =
        rows("SELECT id FROM words WHERE word = ? COLLATE NOCASE LIMIT 1", text) { it.getLong(0) }
            .firstOrNull()

    /** The entry for [wordId] with its senses and their examples, in order. */
    fun entry(wordId: Long): Entry? {
        val head = rows("SELECT word, part_of_speech, summary FROM words WHERE id = ?", wordId) {
            Triple(it.getString(0), it.getString(1), it.getString(2))
        }.firstOrNull() ?: return null
        val lines = rows(
            "SELECT s.id, s.definition, e.text FROM senses s " +
                "LEFT JOIN examples e ON e.sense_id = s.id WHERE s.word_id = ? ORDER BY s.ord, s.id, e.ord",
            wordId,
        ) { Triple(it.getLong(0), it.getString(1), it.getString(2)) }
        val senses = lines.groupBy { it.first }.values.map { sense ->
            Sense(sense.first().second, sense.map { it.third }.filter { it.isNotEmpty() })
        }
        return Entry(wordId, head.first, head.second, head.third, senses)
    }

    private fun hit(c: Cursor, tier: MatchTier) =
        WordHit(c.getLong(0), c.getString(1), tier, c.getString(2), c.getString(3))

    private fun <T> rows(sql: String, vararg args: Any?, read: (Cursor) -> T): List<T> =
        synchronized(db) {
            db.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(read(c)) } }
        }

    private fun escapeLike(text: String) =
        text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}
