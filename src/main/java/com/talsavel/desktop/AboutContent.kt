package com.talsavel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The About page: the mark, the name, the dictionary's state and the OS. */
@Composable
fun AboutContent(opened: Opened, os: Os) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = Space.gutter, vertical = Space.block),
        verticalArrangement = Arrangement.spacedBy(Space.tight),
    ) {
        AppMark(64.dp, MaterialTheme.colorScheme.primary)
        Text("TalsaVel", style = DisplayStyle)
        Text("An offline dictionary.")
        Text(
            when (opened) {
                is Opened.Ready -> "Dictionary: ready"
                is Opened.Failure -> "Dictionary: unavailable (${opened.reason})"
            },
        )
        Text("System: ${if (os == Os.WINDOWS) "Windows" else "Linux"}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
