/*
 * Composes the program's three windows from one set of shared state. The main window, the floating
 * bubble and the lookup panel each read and write the same MutableStates: the main view, the
 * bubble's spot, the panel's spot, the open-request count and the last close time. The main window
 * and the panel each get their own SearchModel over the same dictionary search, so a lookup in one
 * leaves the other's query alone. Commands from the flow are collected once for the whole
 * composition. When the notes store opened, lookups that dwell in either model are captured into
 * it.
 */
package com.talsavel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import kotlinx.coroutines.flow.Flow

/** A click on the bubble this soon after the panel closed is the click that closed it. */
private const val REOPEN_GUARD_MS = 300L

/**
 * The whole program on screen: the main window, the floating bubble and the lookup panel, with
 * the models they share.
 */
@Composable
fun TalsaVelApp(
    app: ApplicationScope,
    dictionary: Opened,
    commands: Flow<Command>,
    platform: Platform,
    hotkeyTaken: Boolean,
    settingsStore: SettingsStore,
    hint: String,
    notes: Result<DesktopNotesStore>,
    initialView: MainView,
    lookupHotkey: String,
) {
    val scope = rememberCoroutineScope()
    val settingsState = settingsStore.state.collectAsState()
    val settings = settingsState.value
    // This is null when the dictionary failed to open; both search models are then null too.
    val search = (dictionary as? Opened.Ready)?.search
    val mainSearch = remember { search?.let { SearchModel(it, scope) } }
    val panelSearch = remember { search?.let { SearchModel(it, scope) } }
    val store = notes.getOrNull()
    // The notebook is created once and loads both the notes and the recent list straight away; it
    // is null when the notes store failed to open.
    val notebook = remember { store?.let { NotebookModel(it, scope).apply { refresh(); refreshRecent() } } }
    val notebookState = notebook?.state?.collectAsState()
    // This is empty when the notebook opened; otherwise it holds the exception's message, or the
    // exception itself when there is no message.
    val notesError = notes.exceptionOrNull()?.let { "The notebook could not be opened: ${it.message ?: it}" }.orEmpty()

    val main = remember { mutableStateOf(initialView) }
    // Screen bounds are read once, at first composition, and reused for placing the bubble and
    // fitting the main window.
    val screens = remember { BubbleGeometry.screens() }
    // The bubble starts at its saved spot clamped onto the screens, or else near the first
    // screen's right edge: on a 1920×1080 screen at 0,0 with a 48 bubble that gives (1848, 540),
    // which leaves 24 to the edge.
    val bubbleAt = remember {
        mutableStateOf(
            platform.stateFile.loadBubble()?.let { BubbleGeometry.clamp(it, settings.bubbleSize, screens) }
                ?: screens.first().let { Point(it.x + it.width - settings.bubbleSize - 24, it.y + it.height / 2) },
        )
    }
    // Null means the panel is closed; LookupPanel composes nothing while it is null.
    val panelAt = remember { mutableStateOf<Point?>(null) }
    // The count is bumped on every open, so the panel's front-and-focus effect reruns even when
    // the panel is already up at the same spot.
    val openRequests = remember { mutableStateOf(0) }
    // This holds the millisecond time of the last panel close; the bubble compares taps against
    // it.
    val closedAt = remember { mutableStateOf(0L) }

    // The effect is keyed on Unit, so a single collector runs for the life of the composition.
    LaunchedEffect(Unit) {
        commands.collect(CommandCollector(panelSearch, main, bubbleAt, platform, panelAt, openRequests))
    }
    // Without a notes store there is nothing to capture into, so no dwell watchers start.
    if (store != null) {
        for (model in listOfNotNull(mainSearch, panelSearch)) {
            LaunchedEffect(model) {
                // saveLookups is read through the State each time the lambda is called, so turning
                // it off takes effect without restarting this effect. After a capture, both
                // notebook lists reload so the new word appears.
                captureOnDwell(model.state.capturable(), { settingsState.value.saveLookups }, DesktopNotesStore.DWELL_MS) {
                    store.capture(it)
                    notebook?.refresh()
                    notebook?.refreshRecent()
                }
            }
        }
    }

    // PageContent is built once and is given State holders rather than values, so its pages still
    // see later changes.
    val pages = remember {
        PageContent(
            mainSearch, dictionary, notebookState, notebook, lookupHotkey, notesError, settingsStore,
            AutostartToggle(platform.autostart), hint, platform, main, settingsState,
        )
    }
    MainWindow(main, platform.stateFile, screens, settings, mainSearch, notebook, pages)
    Bubble(app, main, settings, settingsStore, platform.stateFile, bubbleAt, panelAt, openRequests, closedAt, notebook)
    LookupPanel(panelAt, openRequests, closedAt, settings, panelSearch, dictionary, lookupHotkey)
}

/** The main window with its four pages, shown while [main] is visible. */
@Composable
private fun MainWindow(
    main: MutableState<MainView>,
    stateFile: StateFile,
    screens: List<Rectangle>,
    settings: DesktopSettings,
    search: SearchModel?,
    notebook: NotebookModel?,
    pages: PageContent,
) {
    // Saved bounds are refitted to the screens as they are now; without them the window takes the
    // platform's default spot and a size of 880×640.
    val saved = remember { stateFile.loadMain()?.let { BubbleGeometry.fitWindow(it, screens) } }
    val windowState = rememberWindowState(
        position = saved?.let { WindowPosition(it.x.dp, it.y.dp) } ?: WindowPosition.PlatformDefault,
        size = saved?.let { DpSize(it.width.dp, it.height.dp) } ?: DpSize(880.dp, 640.dp),
    )
    val focus = remember { FocusRequester() }
    val view = main.value
    // Closing only swaps the view for its hidden form and does not exit the application. Returning
    // true from the key handler consumes the event.
    Window(
        onCloseRequest = { main.value = main.value.hide() },
        state = windowState,
        visible = view.visible,
        title = "TalsaVel",
        onPreviewKeyEvent = { event ->
            when (val key = mainKey(event)) {
                is MainKey.Go -> openMain(main, key.page)
                // Ctrl+F only switches to the lookup page; putting focus in the field is left to
                // the effect keyed on the view below.
                MainKey.Search -> openMain(main, Page.LOOKUP)
                // Escape is consumed even when there is no search model, so it never reaches the
                // focused field.
                MainKey.Back -> search?.back()
                // The character that Ctrl+1…4 also types is theirs too, not the search field's.
                MainKey.None -> return@Window event.isCtrlPressed && event.utf16CodePoint.toChar() in '1'..'4'
            }
            true
        },
    ) {
        // Minimum size and state saving start once per window; the focusing effect reruns whenever
        // the view changes.
        LaunchedEffect(Unit) { setMinimumSize(this@Window) }
        LaunchedEffect(Unit) { saveWindowState(windowState, stateFile) }
        LaunchedEffect(view) { focusLookupView(view, this@Window, focus) }
        // rememberUpdatedState lets the listener, which is added only once, still call the latest
        // lambda.
        val onFocus = rememberUpdatedState<() -> Unit> { notebook?.refreshRecent() }
        // The effect is keyed on the window, so the listener is removed when the window goes and
        // is never added twice.
        DisposableEffect(window) {
            val listener = FocusListener(onFocus)
            window.addWindowFocusListener(listener)
            onDispose { window.removeWindowFocusListener(listener) }
        }
        LexiTheme(settings.theme, settings.textScale) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column {
                    Row(Modifier.padding(horizontal = Space.gutter, vertical = Space.tight)) {
                        for (page in Page.entries) {
                            // The enum name becomes the label, so NOTEBOOK reads "Notebook";
                            // LOOKUP would read "Lookup", so it gets "Look Up" instead.
                            val label = page.name.lowercase().replaceFirstChar(Char::uppercase)
                                .let { if (page == Page.LOOKUP) "Look Up" else it }
                            if (page == view.page) FilledTonalButton({ openMain(main, page) }) { Text(label) }
                            else TextButton({ openMain(main, page) }) { Text(label) }
                        }
                    }
                    HorizontalDivider()
                    pages(view.page, focus, {}, window)
                }
            }
        }
    }
}

/** What a key press in the main window means: Ctrl+1…4 a page, Ctrl+F the search, Escape back. */
private fun mainKey(event: KeyEvent): MainKey {
    // Key-ups and typed-character events give None here, and the caller then consumes Ctrl+1…4
    // characters itself.
    if (event.type != KeyEventType.KeyDown) return MainKey.None
    // Escape is checked before Ctrl, so Ctrl+Escape also means Back.
    if (event.key == Key.Escape) return MainKey.Back
    if (!event.isCtrlPressed) return MainKey.None
    return when (event.key) {
        Key.One -> MainKey.Go(Page.LOOKUP)
        Key.Two -> MainKey.Go(Page.NOTEBOOK)
        Key.Three -> MainKey.Go(Page.SETTINGS)
        Key.Four -> MainKey.Go(Page.ABOUT)
        Key.F -> MainKey.Search
        else -> MainKey.None
    }
}

/** The floating bubble: a click toggles the panel, a drag moves it, a right-click offers a menu. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Bubble(
    app: ApplicationScope,
    main: MutableState<MainView>,
    settings: DesktopSettings,
    settingsStore: SettingsStore,
    stateFile: StateFile,
    bubbleAt: MutableState<Point>,
    panelAt: MutableState<Point?>,
    openRequests: MutableState<Int>,
    closedAt: MutableState<Long>,
    notebook: NotebookModel?,
) {
    val size = settings.bubbleSize
    val at = bubbleAt.value
    // The window state is made once from the first spot; the effect below moves and resizes the
    // window whenever bubbleAt or the size setting changes, as it does during a drag.
    val state = rememberWindowState(position = WindowPosition(at.x.dp, at.y.dp), size = DpSize(size.dp, size.dp))
    LaunchedEffect(at, size) {
        state.position = WindowPosition(at.x.dp, at.y.dp)
        state.size = DpSize(size.dp, size.dp)
    }
    val settle = remember { SettleAction(settingsStore, stateFile, bubbleAt) }
    val close = remember { ClosePanelAction(panelAt, closedAt) }
    var hovered by remember { mutableStateOf(false) }
    // The bubble ignores close requests, so leaving goes through the menu's Quit. It never takes
    // focus and stays above other windows.
    Window(
        onCloseRequest = {},
        state = state,
        title = "TalsaVel bubble",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // The menu is built once per bubble window; Quit flushes the notebook before calling
        // exitApplication.
        val menu = remember {
            JPopupMenu().apply {
                add(JMenuItem("Open TalsaVel").apply { addActionListener { openMain(main) } })
                add(JMenuItem("Quit").apply {
                    addActionListener {
                        notebook?.flush()
                        app.exitApplication()
                    }
                })
            }
        }
        LexiTheme(settings.theme) {
            // The bubble is fully opaque while the pointer is over it; otherwise it uses the idle
            // alpha setting.
            Box(
                Modifier.fillMaxSize()
                    .alpha(if (hovered) 1f else settings.bubbleIdleAlpha)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .onPointerEvent(PointerEventType.Enter) { hovered = true }
                    .onPointerEvent(PointerEventType.Exit) { hovered = false }
                    .onPointerEvent(PointerEventType.Press) {
                        // A right press opens the Swing menu at the press point, which is given in
                        // the window's own pixels.
                        if (it.button == PointerButton.Secondary) {
                            val p = it.changes.first().position
                            menu.show(window, p.x.toInt(), p.y.toInt())
                        }
                    }
                    .pointerInput(Unit) {
                        // A tap closes an open panel. A closed panel opens only when more than
                        // REOPEN_GUARD_MS have passed since closedAt: a tap 120 ms after a close
                        // fails 120 > 300, so nothing opens.
                        detectTapGestures {
                            when {
                                panelAt.value != null -> close()
                                System.currentTimeMillis() - closedAt.value > REOPEN_GUARD_MS -> {
                                    val b = bubbleAt.value
                                    openPanel(panelAt, openRequests, Rectangle(b.x, b.y, size, size))
                                }
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        // grab is the screen point under the press and from is the bubble's origin
                        // when the drag began; the press position is divided by density to turn
                        // pixels into the units of the bubble's spot.
                        var grab = Point()
                        var from = Point()
                        detectDragGestures(
                            orientationLock = null,
                            // The grab point is where the press landed, not where the drag was first seen.
                            onDragStart = { down, _, _ ->
                                from = bubbleAt.value
                                val press = down.position
                                grab = Point(from.x + (press.x / density).toInt(), from.y + (press.y / density).toInt())
                            },
                            onDragEnd = { settle() },
                        ) { change, _ ->
                            change.consume()
                            // The new origin is the start origin plus the pointer's on-screen
                            // travel since the press: from (100, 200), grab (120, 215) and pointer
                            // (170, 230) give (150, 215). Screen positions do not shift as the
                            // window moves, unlike positions inside it.
                            val now = MouseInfo.getPointerInfo().location
                            bubbleAt.value = Point(from.x + now.x - grab.x, from.y + now.y - grab.y)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The mark is 55% of the bubble, e.g. 26.4 dp in a 48 dp bubble.
                AppMark((size * 0.55f).dp, MaterialTheme.colorScheme.onPrimary)
            }
        }
    }
}

/** The lookup panel, shown at [panelAt] while it is set. */
@Composable
private fun LookupPanel(
    panelAt: MutableState<Point?>,
    openRequests: State<Int>,
    closedAt: MutableState<Long>,
    settings: DesktopSettings,
    search: SearchModel?,
    dictionary: Opened,
    footLine: String,
) {
    // While panelAt is null nothing below composes, so the window closes and its remembered state
    // is dropped; the next open starts afresh at the new spot.
    val at = panelAt.value ?: return
    val close = remember { ClosePanelAction(panelAt, closedAt) }
    val closeOnBlur = remember { ClosePanelAltAction(panelAt, closedAt) }
    val state = rememberWindowState(
        position = WindowPosition(at.x.dp, at.y.dp),
        size = DpSize(PANEL_SIZE.width.dp, PANEL_SIZE.height.dp),
    )
    // This moves a panel that is already open when it is sent to a new spot.
    LaunchedEffect(at) { state.position = WindowPosition(at.x.dp, at.y.dp) }
    val focus = remember { FocusRequester() }
    // Escape closes the panel on key-down, and both its down and up events are consumed.
    Window(
        onCloseRequest = close,
        state = state,
        title = "TalsaVel lookup",
        undecorated = true,
        resizable = false,
        alwaysOnTop = true,
        onPreviewKeyEvent = {
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) close()
            it.key == Key.Escape
        },
    ) {
        // This runs on first show and again on each openRequests bump. A FocusRequester throws
        // while nothing has attached it yet, so that request is wrapped.
        LaunchedEffect(openRequests.value) {
            window.toFront()
            window.requestFocus()
            runCatching { focus.requestFocus() }
        }
        // Losing focus is handed to closeOnBlur, and the listener is removed when the window is
        // disposed.
        DisposableEffect(window) {
            val listener = object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent) = closeOnBlur()
            }
            window.addWindowFocusListener(listener)
            onDispose { window.removeWindowFocusListener(listener) }
        }
        LexiTheme(settings.theme, settings.textScale) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The panel shows only the search, with no recent list, hidden history and no-op
                // callbacks; when the dictionary failed to open, its reason is passed on.
                LookUpPage(
                    search = search,
                    failure = (dictionary as? Opened.Failure)?.reason,
                    recent = emptyList(),
                    historyVisible = false,
                    footLine = footLine,
                    focusRequester = focus,
                    onSearchFocus = {},
                    onOpenRecent = { _, _ -> },
                    onClearRecent = {},
                )
            }
        }
    }
}
