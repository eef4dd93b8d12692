package com.talsavel.desktop

import androidx.compose.runtime.MutableState
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Routes one [Command] to the right window. LOOKUP takes the pointer position (or the bubble's, when the pointer can't be read), reads the selected text off the UI thread and opens the panel there. */
internal class CommandCollector(
    private val model: SearchModel?,
    private val main: MutableState<MainView>,
    private val bubbleAt: MutableState<Point>,
    private val platform: Platform,
    private val panelAt: MutableState<Point?>,
    private val openRequests: MutableState<Int>,
) : FlowCollector<Command> {
    override suspend fun emit(cmd: Command) {
        when (cmd) {
            Command.SHOW -> openMain(main)
            Command.LOOKUP -> {
                // The pointer is read before the slow text read, so the panel opens where the
                // pointer was when the command arrived. If no pointer info is returned, the bubble
                // position is used.
                val pos = MouseInfo.getPointerInfo()?.location ?: bubbleAt.value
                // Reading the selection can block, so it runs on the IO dispatcher. Execution then
                // resumes in the caller's context to update the model and panel state.
                val selected = withContext(Dispatchers.IO) { selectedText(platform) }
                model?.showSelection(selected)
                openPanel(panelAt, openRequests, Rectangle(pos))
            }
        }
    }
}
