/*
 * Keeps the open text editors of one file in step with an external renderer: it tracks each
 * editor's geometry, sends it over riderModel, and shows the marker and overlay images that come
 * back. Two MemoryMapImageReceivers deliver frames on sharedMemoryDispatcher. Marker frames become
 * CoverageMarkerIcon gutter highlighters, and overlay frames become one full-document range
 * highlighter drawn by RdiHighlightRenderer. Editor, window, document and settings events feed a
 * 200 ms debounced refresh per editor, which sends the state only when a cached value differs. The
 * expected order is construction, then registerTextEditor, then markAsForeground or
 * openRdiOverlay, which start the receivers through applyReceiverState. Once unregisterTextEditor
 * finds no editors left, it disposes lifetime, and after that the instance no longer accepts
 * editors.
 */
package com.dranoza.software.ncrunch.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent
import com.intellij.psi.codeStyle.CodeStyleSettingsListener
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.SingleAlarm
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.diagnostics.RiderFreezeDiagnostics
import com.dranoza.software.ncrunch.editor.rdi.FixedSizeQueue
import com.dranoza.software.ncrunch.editor.rdi.RdiCaretListener
import com.dranoza.software.ncrunch.editor.rdi.RdiHighlightRenderer
import com.dranoza.software.ncrunch.editor.rdi.RdiMouseEventPoint
import com.dranoza.software.ncrunch.editor.rdi.RdiMouseListener
import com.dranoza.software.ncrunch.editor.rdi.RdiUIElementInfo
import com.dranoza.software.ncrunch.model.EditorInformationProvided
import com.dranoza.software.ncrunch.model.EditorLineHeightChangedEvent
import com.dranoza.software.ncrunch.model.EditorOpenedEvent
import com.dranoza.software.ncrunch.model.InlayCoordinate
import com.dranoza.software.ncrunch.model.NCrunchForRiderModel
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import com.dranoza.software.ncrunch.win32.Win32
import com.sun.jna.Pointer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.awt.Color
import java.awt.Font
import java.awt.IllegalComponentStateException
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.beans.PropertyChangeListener
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.math.min

/**
 * One instance serves all editors of `file`. `document` is the one the document listener watches
 * and the marker code reads line numbers from.
 */
class EditorReference(
    var file: VirtualFile,
    private val integrationService: EditorIntegrationService,
    val project: Project,
    sharedMemoryDispatcher: CoroutineDispatcher,
    private val document: Document
) {

    /**
     * Evaluated on every access, so it always reflects the editors FileEditorManager currently has
     * open for `file`. registerTextEditor and unregisterTextEditor diff the `editors` list against
     * it.
     */
    private val openEditorsForFile get() = FileEditorManager.getInstance(project).getAllEditors(file).filterIsInstance<TextEditor>()
    /**
     * A fresh value per instance. It tags every event sent to riderModel and prefixes both
     * shared-memory receiver names, so two instances for the same file do not share channels.
     */
    val editorGuid: UUID = UUID.randomUUID()
    private var systemEnabled = true
    private var drawDiagnostics = false
    /**
     * Resolved through project.solution on each access rather than cached.
     */
    private val riderModel: NCrunchForRiderModel get() = project.solution.nCrunchForRiderModel
    private var isForeGround: Boolean = false
    private var editors: MutableList<TextEditor> = mutableListOf()
    /**
     * Computed during construction, when getScaleFactor falls back to 1.0 if no editor is open,
     * giving 17.0. At a scale of 2.0 it would be 34.0. registerTextEditor and refreshEditorState
     * later replace it with a measured value.
     */
    private var lineHeight = (17*this.getScaleFactor())

    /**
     * Set whenever refreshEditorState sees changed editor state. The next overlay frame then
     * rebuilds every open editor's overlay highlighter instead of only repainting it.
     */
    private var resetRdiHighlightRenderer = true

    private var rdiMemoryMapImageReceiver: MemoryMapImageReceiver? = null
    private var markersMemoryMapImageReceiver: MemoryMapImageReceiver? = null

    /**
     * Mouse points kept only for the diagnostics drawing, created with a capacity of 20.
     */
    private var rdiMouseEventList = FixedSizeQueue<RdiMouseEventPoint>(20)

    private var rdiMouseListener: RdiMouseListener? = null
    private var rdiCaretListener: RdiCaretListener? = null
    /**
     * One handler shared by every registered editor as a mouse motion listener. It is also passed
     * to each CoverageMarkerIcon that markerImageReceived creates.
     */
    private val coverageMarkerMouseEventHandler = CoverageMarkerMouseEventHandler(riderModel)
    /**
     * Parent of the message bus connections, the document listener, every per-editor disposable
     * and the scope cancellation. It is checked, so isDisposed can gate refreshes after
     * unregisterTextEditor disposes it.
     */
    internal val lifetime = Disposer.newCheckedDisposable("EditorReference-$editorGuid")
    /**
     * Runs on the EDT. SupervisorJob keeps one failed child from cancelling the others, and
     * lifetime disposal cancels the whole scope.
     */
    private val editorUiScope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    /**
     * The listener maps are keyed by editor or window, so detachEditorListeners and
     * detachWindowListenersIfAny remove exactly the instances that were added.
     */
    private val visibleAreaListeners = ConcurrentHashMap<Editor, VisibleAreaListener>()
    private val fontPropertyListeners = ConcurrentHashMap<EditorEx, PropertyChangeListener>()
    private val windowComponentListeners = ConcurrentHashMap<Window, ComponentAdapter>()
    private val editorListenerDisposables = ConcurrentHashMap<Editor, Disposable>()
    private val refreshAlarms = ConcurrentHashMap<Editor, SingleAlarm>()
    /**
     * Debounce delay for each editor's SingleAlarm, in milliseconds.
     */
    private val refreshDelayMs = 200

    init {
        logger.debug("Creating an editor reference for file: ${file.path}")
        RiderFreezeDiagnostics.record("editorReference.create", "editorGuid=$editorGuid, file=${file.path}")
        // Ties the coroutine scope to lifetime, so delayed refresh launches die with the instance.
        Disposer.register(lifetime, Disposable {
            editorUiScope.cancel()
        })
        // Each receiver is created, given its callbacks, and then stopped at once. Frames flow
        // only after applyReceiverState starts them, which needs systemEnabled, foreground and,
        // for this one, an active overlay.
        rdiMemoryMapImageReceiver = MemoryMapImageReceiver("$editorGuid-rdi-", 200000 )
        rdiMemoryMapImageReceiver?.listenForNewImages(::rdiImageReceived, ::noRdiImageAvailable, sharedMemoryDispatcher)
        rdiMemoryMapImageReceiver?.stopReceivingImages()

        markersMemoryMapImageReceiver = MemoryMapImageReceiver("$editorGuid-marker-", 10000 )
        markersMemoryMapImageReceiver?.listenForNewImages(::markerImageReceived, ::noMarkerImageAvailable, sharedMemoryDispatcher)
        markersMemoryMapImageReceiver?.stopReceivingImages()
        // Subscriptions made here are parented to lifetime and end when it is disposed.
        setupGlobalEditorListeners()
    }

    var markerOverlayImage: BufferedImage? = null
    var markerOverlayWidth: Int = 0
    /**
     * One-based line numbers decoded from the latest marker payload.
     */
    private val markerCurrentList = mutableListOf<Int>()
    /**
     * Fingerprint of the last applied marker frame. markerImageReceived skips a frame whose
     * fingerprint matches while the document has text. It is forgotten when an editor is added or
     * the markers are cleared, so the next frame reaches every gutter.
     */
    private var lastMarkerFrameSignature: MarkerFrameSignature? = null

    var rdiOverlayImage: BufferedImage? = null
    private val rdiImageWriteCounter = AtomicInteger(0)
    /**
     * Output directory used by writeRdiImageToFile.
     */
    private val rdiImageWriteDirectory = File("C:\\temp\\rdi")

    // Editor Stats
    private var currentFont: String = ""
    /**
     * The current* fields cache the last state taken by refreshEditorState. A refresh sends only
     * when a freshly measured value differs from its cached copy. They start empty or zero, so the
     * first refresh with a non-empty font name counts as a change.
     */
    private var currentBackGroundColor = 0
    private var currentViewPortWidth = 0.0
    private var currentViewPortHeight = 0.0
    private var currentCharWidth = 0.0
    private var currentFontSize = 0.0
    private var currentLineHeight = 0.0
    /**
     * Y pixel of each line's start, indexed by zero-based line number and produced by
     * generateTextCoordinates.
     */
    private var currentYCoordinates = DoubleArray(0)
    private var currentInlayCoordinates = arrayOf<InlayCoordinate>()
    private var currentXOffSet = 0
    private var currentYOffSet = 0
    private var currentScrollPosition = 0
    /**
     * 0L means not resolved yet. refreshEditorState and updateViewportCache look the handle up
     * only while it is still 0L.
     */
    private var currentWindowHandle = 0L
    private var currentTabSize = 0
    private var currentScalingFactor = 0.0

    // RDI
    private val rdiHighlightRenderer = RdiHighlightRenderer(this)
    private var rdiOverlayWidth = 0
    private var rdiOverlayHeight = 0
    /**
     * Toggled by openRdiOverlay and closeRdiOverlay. It gates the overlay receiver, and while
     * true, scrolls and window moves trigger a full refresh instead of a cache update.
     */
    var rdiOverlayActive = false
    var rdiElementInfoList = mutableListOf<RdiUIElementInfo>()
    /**
     * Read from the first 20 bytes of each overlay payload in rdiImageReceived.
     */
    var rdiSplitRendering = false
    var rdiSplitRenderingStart = 0.0
    private var rdiSplitRenderingEnd = 0.0

    /**
     * True when FileEditorManager no longer has any text editor open for `file`.
     */
    fun allEditorsAreClosed() = openEditorsForFile.isEmpty()

    /**
     * Attaches every newly opened editor of the file. For each one it sends the caret, attaches
     * listeners, fires editorOpened with the editor's scaled line height, and schedules a refresh
     * 50 ms later. The mouse and caret listeners are created on the first call and shared by every
     * editor of the file.
     */
    fun registerTextEditor() {
        logger.debug("Registering text editor for file: ${file.path}")
        RiderFreezeDiagnostics.record("editorReference.registerTextEditor", "editorGuid=$editorGuid, file=${file.path}")
        rdiMouseListener = rdiMouseListener ?: RdiMouseListener(this)
        rdiCaretListener = rdiCaretListener ?: RdiCaretListener(this)

        // Filtering out editors already in `editors` keeps a repeated call from subscribing the
        // same editor twice.
        openEditorsForFile.filter { !editors.contains(it) }.forEach { newEditor ->

            val primaryCaret = newEditor.editor.caretModel.primaryCaret
            // The editor's current primary caret is sent before the editor is recorded and before
            // its editorOpened event fires.
            RdiCaretListener.sendCaretToNcrunch(primaryCaret, newEditor.editor, editorGuid, riderModel )

            editors.add(newEditor)
            lastMarkerFrameSignature = null
            newEditor.editor.addEditorMouseMotionListener(coverageMarkerMouseEventHandler)
            newEditor.editor.addEditorMouseMotionListener(rdiMouseListener!!)
            newEditor.editor.addEditorMouseListener(rdiMouseListener!!)
            newEditor.editor.caretModel.addCaretListener(rdiCaretListener!!)
            // The shared lineHeight takes the height of the last editor registered. For example,
            // 17 px at a scale of 1.5 gives 25.5.
            lineHeight = this.getEditorLineHeight(newEditor.editor)
            sendEditorOpened(newEditor, lineHeight)
            attachEditorListeners(newEditor.editor)
            // The delayed request still passes through requestEditorRefresh. It is dropped unless
            // the file is foreground or the overlay is active, and otherwise it is debounced
            // another 200 ms.
            editorUiScope.launch {
                delay(50)
                requestEditorRefresh(newEditor.editor)
            }

            logger.debug("Text editor registered for file: ${file.path}")
        }
    }

    /**
     * Detaches editors that are no longer open. When none remain, it closes both receivers,
     * removes the window listeners, cancels the alarms and disposes lifetime. Disposing lifetime
     * also cancels editorUiScope and drops the bus and document subscriptions.
     */
    fun unregisterTextEditor() {
        logger.debug("Unregistering text editor for file: ${file.path}")
        RiderFreezeDiagnostics.record("editorReference.unregisterTextEditor", "editorGuid=$editorGuid, file=${file.path}")
        // Iterates a filtered copy, so removing from `editors` inside the loop is allowed.
        editors.filter{ !openEditorsForFile.contains(it) }.forEach { editorToBeUnregistered ->
            detachEditorListeners(editorToBeUnregistered.editor)
            editorToBeUnregistered.editor.removeEditorMouseMotionListener(coverageMarkerMouseEventHandler)

            rdiMouseListener?.let {
                editorToBeUnregistered.editor.removeEditorMouseMotionListener(it)
                editorToBeUnregistered.editor.removeEditorMouseListener(it)
            }
            rdiCaretListener?.let { editorToBeUnregistered.editor.caretModel.removeCaretListener(it) }
            this.editors.remove(editorToBeUnregistered)
        }
        if(allEditorsAreClosed()) {
           // The mouse listener is shared by every editor of the file, so it closes with the last.
           rdiMouseListener?.close()
           rdiMouseListener = null
           rdiMemoryMapImageReceiver?.close()
           markersMemoryMapImageReceiver?.close()
           detachWindowListenersIfAny()
           refreshAlarms.values.forEach { it.cancel() }
           refreshAlarms.clear()
           // After this, requestEditorRefresh returns early, and attachEditorListeners cannot
           // register a per-editor disposable under lifetime.
           Disposer.dispose(lifetime)
       }
    }

    /**
     * Refreshes every open editor of the file when the global colour scheme, the project code
     * style or the document text changes. All three subscriptions are parented to lifetime.
     */
    private fun setupGlobalEditorListeners() {
        ApplicationManager.getApplication().messageBus.connect(lifetime)
            .subscribe(EditorColorsManager.TOPIC, object : EditorColorsListener {
                override fun globalSchemeChange(scheme: EditorColorsScheme?) {
                    openEditorsForFile.forEach { editor -> requestEditorRefresh(editor.editor) }
                }
            })
        project.messageBus.connect(lifetime)
            .subscribe(CodeStyleSettingsListener.TOPIC, object : CodeStyleSettingsListener {
                override fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent) {
                    openEditorsForFile.forEach { editor -> requestEditorRefresh(editor.editor) }
                }
            })
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                openEditorsForFile.forEach { editor -> requestEditorRefresh(editor.editor) }
            }
        }, lifetime)
    }

    /**
     * Per-editor wiring. It covers visible-area changes, font-size changes, inlay changes and a
     * debounced refresh alarm, and it ensures a move/resize listener on the containing window.
     */
    private fun attachEditorListeners(editor: Editor) {
        val visibleAreaListener = VisibleAreaListener { event ->
            val oldVal = event.oldRectangle
            val newVal = event.newRectangle
            val widthChanged = oldVal.width != newVal.width
            val heightChanged = oldVal.height != newVal.height
            // A size change, or any change while the overlay is active, needs a full refresh. A
            // plain scroll without an overlay only updates the cached viewport and screen offsets,
            // without sending anything.
            if (rdiOverlayActive || widthChanged || heightChanged) {
                requestEditorRefresh(editor)
            } else {
                updateViewportCache(editor)
            }
        }
        editor.scrollingModel.addVisibleAreaListener(visibleAreaListener)
        visibleAreaListeners[editor] = visibleAreaListener

        (editor as? EditorEx)?.let { editorEx ->
            val fontListener = PropertyChangeListener { evt ->
                if (EditorEx.PROP_FONT_SIZE == evt.propertyName) {
                    requestEditorRefresh(editor)
                }
            }
            editorEx.addPropertyChangeListener(fontListener)
            fontPropertyListeners[editorEx] = fontListener
        }
        // The per-editor disposable is a child of lifetime and owns this editor's alarm and inlay
        // listener. The hash code only makes the debug name distinct.
        val perEditorDisposable = Disposer.newDisposable("EditorRef-$editorGuid-editor-${editor.hashCode()}")
        // tryRegister fails once lifetime is disposed. The new disposable is then disposed and no
        // alarm is stored, so later refresh requests for this editor do nothing.
        if (!Disposer.tryRegister(lifetime, perEditorDisposable)) {
            Disposer.dispose(perEditorDisposable)
            return
        }
        editorListenerDisposables[editor] = perEditorDisposable
        // The alarm fires 200 ms after the last request, so it checks again that neither lifetime
        // nor the editor was disposed in between.
        val refreshAlarm = SingleAlarm({
            if (!lifetime.isDisposed && !editor.isDisposed) {
                refreshEditorState(editor)
            }
        }, refreshDelayMs, perEditorDisposable)
        refreshAlarms[editor] = refreshAlarm
        // Adding, removing or resizing inline inlays shifts text positions and changes the list
        // from generateInlayCoordinates, so each change schedules a refresh.
        editor.inlayModel.addListener(object : InlayModel.Listener {
            override fun onAdded(inlay: com.intellij.openapi.editor.Inlay<*>) {
                requestEditorRefresh(editor)
            }
            override fun onRemoved(inlay: com.intellij.openapi.editor.Inlay<*>) {
                requestEditorRefresh(editor)
            }
            override fun onUpdated(inlay: com.intellij.openapi.editor.Inlay<*>) {
                requestEditorRefresh(editor)
            }
        }, perEditorDisposable)

        attachWindowMoveResizeListener(editor)
    }

    /**
     * Undoes attachEditorListeners for one editor. Window listeners are shared per window and are
     * removed only in unregisterTextEditor when no editors remain.
     */
    private fun detachEditorListeners(editor: Editor) {
        visibleAreaListeners.remove(editor)?.let { listener ->
            editor.scrollingModel.removeVisibleAreaListener(listener)
        }
        (editor as? EditorEx)?.let { editorEx ->
            fontPropertyListeners.remove(editorEx)?.let { listener ->
                editorEx.removePropertyChangeListener(listener)
            }
        }
        // The alarm is cancelled before its parent disposable is disposed, so a pending refresh
        // does not run.
        refreshAlarms.remove(editor)?.cancel()
        editorListenerDisposables.remove(editor)?.let { Disposer.dispose(it) }
    }

    /**
     * Attaches at most one listener per window. Only JFrame windows get one, and a skipped window
     * is not recorded, so a later editor in that window tries again.
     */
    private fun attachWindowMoveResizeListener(editor: Editor) {
        val window = SwingUtilities.getWindowAncestor(editor.component) ?: return
        if (windowComponentListeners.containsKey(window)) return
        val listener = object : ComponentAdapter() {
            // A window move changes only screen offsets. With the overlay active a full refresh
            // sends them, and otherwise the cache is updated silently.
            override fun componentMoved(e: ComponentEvent) {
                openEditorsForFile.forEach { ed ->
                    if (rdiOverlayActive) {
                        requestEditorRefresh(ed.editor)
                    } else {
                        updateViewportCache(ed.editor)
                    }
                }
            }
            override fun componentResized(e: ComponentEvent) {
                openEditorsForFile.forEach { ed -> requestEditorRefresh(ed.editor) }
            }
        }
        if (window is JFrame) {
            window.addComponentListener(listener)
            windowComponentListeners[window] = listener
        }
    }

    private fun detachWindowListenersIfAny() {
        windowComponentListeners.forEach { (window, listener) ->
            window.removeComponentListener(listener)
        }
        windowComponentListeners.clear()
    }

    /**
     * Called by the marker receiver when it has no image. It closes the overlay through
     * closeRdiOverlay and leaves the gutter markers as they are.
     */
    internal fun noMarkerImageAvailable() {
        logger.warn("No RDI image available for file: ${file.path}")
        closeRdiOverlay()
    }

    /**
     * The payload is a run of little-endian 32-bit ints, each a one-based line that should carry a
     * marker. Per open editor, markers on listed lines are kept and updated, markers on unlisted
     * lines are removed, and listed lines without one get a new marker.
     */
    internal fun markerImageReceived(bufferedImage: BufferedImage, width: Int, height: Int, secondaryPayload: ByteArray, secondaryPayloadSize: Int) {
        RiderFreezeDiagnostics.record(
            "editorReference.markerImageReceived",
            "editorGuid=$editorGuid, file=${file.path}, width=$width, height=$height, payloadBytes=$secondaryPayloadSize"
        )
        val signature = createMarkerFrameSignature(bufferedImage, width, height, secondaryPayload, secondaryPayloadSize)
        // An unchanged frame is skipped only while the document has text. With an empty document
        // the frame goes through so every marker gets removed.
        if (signature == lastMarkerFrameSignature && document.textLength > 0) {
            return
        }
        lastMarkerFrameSignature = signature
        markerOverlayImage = bufferedImage
        markerOverlayWidth = width
        markerCurrentList.clear()
        val bb = ByteBuffer.wrap(secondaryPayload)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        // Decodes four bytes per entry until secondaryPayloadSize is reached. For example, a size
        // of 8 holding 3 and 7 yields [3, 7].
        while(bb.position() < secondaryPayloadSize) markerCurrentList.add(bb.int)

        runOnOpenEditors { editor, highlighters ->
            val markerCurrentListForEditor = markerCurrentList.deepClonePolymorphic()
            val markupModel = editor.editor.markupModel
            if(document.textLength == 0) {
                // Empty document: drop every coverage marker
                highlighters.forEach{ markupModel.removeHighlighter(it) }
                return@runOnOpenEditors
            }
            for (highlighter in highlighters) {
                if (highlighter.gutterIconRenderer !is CoverageMarkerIcon) continue

                // A marker whose start offset lies past the current end of the document is left
                // untouched instead of being re-evaluated.
                if(document.textLength < highlighter.startOffset) continue // skip markers beyond the end of the document

                val lineNumber = document.getLineNumber(highlighter.startOffset)
                val currentLineNumber = lineNumber + 1

                if (markerCurrentListForEditor.contains(currentLineNumber)) {
                    val currentMarker = highlighter.gutterIconRenderer
                    if (currentMarker is CoverageMarkerIcon) {
                        currentMarker.line = currentLineNumber
                        currentMarker.lineHeight = lineHeight
                    }
                    markerCurrentListForEditor.remove(currentLineNumber)
                } else {
                    markupModel.removeHighlighter(highlighter)
                }
            }

            // Whatever remains has no marker yet. Entries outside 1..lineCount are skipped, and
            // the rest become line highlighters on zero-based line it-1 at layer 6000.
            markerCurrentListForEditor.forEach {
                if (it in 1..document.lineCount) {
                    val lineHighLighter = editor.editor.markupModel.addLineHighlighter(
                        it - 1,
                        6000,
                        null
                    )
                    lineHighLighter.gutterIconRenderer = CoverageMarkerIcon(
                        it,
                        editor.file?.path ?: "",
                        this.getEditorLineHeight(editor.editor),
                        coverageMarkerMouseEventHandler,
                        this
                    )
                }
            }
        }
        // The gutter is repainted once after all editors are updated, so new icon lines and
        // heights show up.
        redrawEditorGutter()
    }

    /**
     * Includes the current lineHeight bits, so a line-height change forces the markers to be
     * re-applied even when the image and payload repeat.
     */
    private fun createMarkerFrameSignature(
        bufferedImage: BufferedImage,
        width: Int,
        height: Int,
        secondaryPayload: ByteArray,
        secondaryPayloadSize: Int
    ): MarkerFrameSignature {
        return MarkerFrameSignature(
            width = width,
            height = height,
            lineHeightBits = lineHeight.toBits(),
            imageHash = calculateMarkerImageHash(bufferedImage),
            secondaryPayloadSize = secondaryPayloadSize,
            secondaryPayloadHash = calculateByteArrayHash(secondaryPayload, secondaryPayloadSize)
        )
    }

    /**
     * Folds pixels with the 31*h+v scheme. An int-backed raster is read directly, up to
     * width*height entries, and any other raster goes through getRGB pixel by pixel. Equal hashes
     * make a frame count as unchanged.
     */
    private fun calculateMarkerImageHash(bufferedImage: BufferedImage): Int {
        val data = bufferedImage.raster.dataBuffer
        if (data is DataBufferInt) {
            val pixels = data.data
            var hash = 1
            val limit = minOf(pixels.size, bufferedImage.width * bufferedImage.height)
            for (i in 0 until limit) {
                hash = 31 * hash + pixels[i]
            }
            return hash
        }

        var hash = 1
        for (y in 0 until bufferedImage.height) {
            for (x in 0 until bufferedImage.width) {
                hash = 31 * hash + bufferedImage.getRGB(x, y)
            }
        }
        return hash
    }

    /**
     * Folds the signed bytes up to the smaller of the array length and size. For example, [1, 2]
     * with size 2 gives 31*(31*1+1)+2 = 994.
     */
    private fun calculateByteArrayHash(bytes: ByteArray, size: Int): Int {
        var hash = 1
        val limit = minOf(bytes.size, size)
        for (i in 0 until limit) {
            hash = 31 * hash + bytes[i]
        }
        return hash
    }

    /**
     * Opening the overlay starts the receiver before any image exists. A no-image callback in that
     * window is ignored so the overlay is not closed before its first frame arrives.
     */
    internal fun noRdiImageAvailable() {
        RiderFreezeDiagnostics.record("editorReference.noRdiImageAvailable", "editorGuid=$editorGuid, file=${file.path}")
        if (rdiOverlayActive && rdiOverlayImage == null) {
            logger.debug("Ignoring no-image RDI state while waiting for the first overlay image for file: ${file.path}")
            return
        }
        closeRdiOverlay()
    }

    /**
     * Writes the image as <guid>_<n>.png. n starts at 0 and is taken atomically, so concurrent
     * calls never reuse a number.
     */
    @Throws(IOException::class)
    private fun writeRdiImageToFile(image: BufferedImage) {
        rdiImageWriteDirectory.mkdirs()
        val imageNumber = rdiImageWriteCounter.getAndIncrement()
        val outputFile = File(rdiImageWriteDirectory, "${editorGuid}_${imageNumber}.png")
        ImageIO.write(image, "png", outputFile)
    }

    /**
     * The payload, little-endian, starts with a 20-byte header: an int split flag and two doubles
     * for the split range. It is followed by 44-byte element records of four doubles (x, y, width,
     * height) and three ints (hand flag, canvas flag, z-index). For example, a size of 108 holds
     * two elements.
     */
    internal fun rdiImageReceived(bufferedImage: BufferedImage, width: Int, height: Int, secondaryPayload: ByteArray, secondaryPayloadSize: Int) {
        RiderFreezeDiagnostics.record(
            "editorReference.rdiImageReceived",
            "editorGuid=$editorGuid, file=${file.path}, width=$width, height=$height, payloadBytes=$secondaryPayloadSize"
        )
        rdiOverlayImage = bufferedImage
        rdiOverlayWidth = width
        rdiOverlayHeight = height
        rdiElementInfoList.clear()
        val bb = ByteBuffer.wrap(secondaryPayload)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        // The header must be read before the loop, because the loop starts decoding records at the
        // buffer's current position.
        rdiSplitRendering = bb.int == 1
        rdiSplitRenderingStart = bb.double
        rdiSplitRenderingEnd = bb.double
        while (bb.position() < secondaryPayloadSize) {
            val x = bb.double
            val y = bb.double
            val elementWidth = bb.double
            val elementHeight = bb.double
            val isHand = bb.int == 1
            val isCanvasElement = bb.int == 1
            val zIndex = bb.int
            rdiElementInfoList.add(
                RdiUIElementInfo(
                    x,
                    y,
                    elementWidth,
                    elementHeight,
                    isHand,
                    isCanvasElement,
                    zIndex
                )
            )
        }

        // The diagnostics draw directly onto the received image, so the overlay shows them.
        if (drawDiagnostics) {
            drawElementInfoOnImage()
            drawLastMouseEvents()
        }

        // Every open editor either gets a new overlay highlighter or has its existing one
        // repainted with the new image.
        runOnOpenEditors { editor,_ ->
            setupOrInvalidateRdiHighlighter(editor)
        }
        resetRdiHighlightRenderer = false
    }

    /**
     * Outlines each element in blue for a hand cursor, yellow for canvas and white otherwise, and
     * writes its z-index at the top-left corner.
     */
    private fun drawElementInfoOnImage() {
        val g2d = rdiOverlayImage!!.createGraphics()
        g2d.font = Font("Arial", Font.BOLD, 12)
        rdiElementInfoList.forEach {
            when {
                it.isHand -> g2d.color = Color.BLUE
                it.isCanvas -> g2d.color = Color.YELLOW
                else -> g2d.color = Color.WHITE
            }
            g2d.drawRect(it.x.toInt(), it.y.toInt(), it.width.toInt(), it.height.toInt())
            val zIndexString = it.zIndex.toString()
            g2d.drawString(zIndexString, it.x.toInt(), it.y.toInt() + g2d.fontMetrics.ascent)
        }
        g2d.dispose()
    }

    /**
     * Does nothing unless drawDiagnostics is set. Otherwise it records the point, redraws the
     * history onto the current image and repaints the overlay.
     */
    fun addRdiMouseEvent(x: Int, y: Int, transferredToNCrunch: Boolean = false, specialCursor: Boolean = false) {
        if(!drawDiagnostics){
            return
        }
        rdiMouseEventList.add(RdiMouseEventPoint(x, y, transferredToNCrunch, specialCursor))
        drawLastMouseEvents()
        runOnOpenEditors { editor,_ ->
            setupOrInvalidateRdiHighlighter(editor)
        }
        resetRdiHighlightRenderer = false
    }
    /**
     * Draws each recorded point as a 10 px dot, green for a special cursor, blue when transferred,
     * red otherwise. Consecutive points are joined by lines, and their coordinates are listed from
     * y=15 down in 15 px steps.
     */
    private fun drawLastMouseEvents() {
        if(rdiOverlayImage == null){
            return
        }
        val g2d = rdiOverlayImage!!.createGraphics()
        var previousEvent: RdiMouseEventPoint? = null
        g2d.color = Color.RED
        var textYPosition = 15
        rdiMouseEventList.forEach { mouseEventPoint ->
            if(mouseEventPoint.specialCursor) {
                g2d.color = Color.GREEN
            }else if(mouseEventPoint.transferredToNcrunch) {
                g2d.color = Color.BLUE
            }else {
                g2d.color = Color.RED
            }
            g2d.fillOval(mouseEventPoint.x - 5, mouseEventPoint.y - 5, 10, 10)
            if (previousEvent != null) {
                g2d.drawLine(previousEvent!!.x, previousEvent!!.y, mouseEventPoint.x, mouseEventPoint.y)
            }
            g2d.drawString("(${mouseEventPoint.x},${mouseEventPoint.y})",5,textYPosition)
            textYPosition += 15
            previousEvent = mouseEventPoint
        }
        g2d.dispose()
    }

    /**
     * Hands each open editor to functionToRun, together with a snapshot of only its
     * coverage-marker highlighters, those whose gutter renderer is a CoverageMarkerIcon.
     */
    private fun runOnOpenEditors(functionToRun: (TextEditor, List<RangeHighlighter>) -> Unit) {
        openEditorsForFile.forEach { editor ->
            val markupModel = editor.editor.markupModel
            val highlighters = markupModel.allHighlighters.filter { it.gutterIconRenderer is CoverageMarkerIcon }
            functionToRun(editor, highlighters)
        }
    }

    /**
     * Markers run only when the system is enabled and this file is foreground, and the overlay
     * additionally needs rdiOverlayActive. For example, enabled and foreground with no overlay
     * starts markers and stops the overlay receiver.
     */
    private fun applyReceiverState() {
        val shouldRunMarkers = systemEnabled && isForeGround
        val shouldRunRdi = shouldRunMarkers && rdiOverlayActive

        if (shouldRunMarkers) {
            markersMemoryMapImageReceiver?.startReceivingImages()
        } else {
            markersMemoryMapImageReceiver?.stopReceivingImages()
        }

        if (shouldRunRdi) {
            rdiMemoryMapImageReceiver?.startReceivingImages()
        } else {
            rdiMemoryMapImageReceiver?.stopReceivingImages()
        }
    }

    /**
     * Ignores a repeated value. Disabling removes markers and overlay visuals but keeps
     * rdiOverlayActive, so re-enabling restarts the overlay receiver if the overlay was open.
     */
    fun setSystemEnabled(enabled: Boolean) {
        if (systemEnabled == enabled) return
        systemEnabled = enabled
        if (!enabled) {
            clearMarkers()
            hideRdiOverlayVisuals()
        }
        applyReceiverState()
    }

    /**
     * Drops the current image and element list and removes each editor's overlay highlighter. It
     * does not change rdiOverlayActive or the receivers.
     */
    private fun hideRdiOverlayVisuals() {
        rdiOverlayImage = null
        rdiElementInfoList.clear()
        runOnOpenEditors { editor, _ ->
            val existingHighlighter = getRdiHighlighterForEditor(editor)
            if (existingHighlighter != null) {
                editor.editor.markupModel.removeHighlighter(existingHighlighter)
            }
        }
    }

    /**
     * Removes every coverage-marker highlighter from every open editor of the file.
     */
    fun clearMarkers() {
        runOnOpenEditors { editor, highlighters ->
            highlighters.forEach { highlight -> editor.editor.markupModel.removeHighlighter(highlight) }
        }
        lastMarkerFrameSignature = null
    }

    /**
     * Sends the editor's full text snapshot together with the path, line height and editorGuid.
     */
    private fun sendEditorOpened(newEditor: TextEditor, currentLineHeight: Double) {
        val newText = newEditor.editor.document.immutableCharSequence.toString()
        riderModel.editorOpened.fire(EditorOpenedEvent(file.path, newText, currentLineHeight, editorGuid))
    }

    private fun redrawEditorGutter() {
        runOnOpenEditors { editor, _ ->
            val gutter = editor.editor.gutter
            if (gutter is EditorGutterComponentEx) {
                gutter.invalidate()
                gutter.repaint()
            }
        }
    }

    /**
     * The editor's pixel line height times the display scale. For example, 17 × 1.25 gives 21.25.
     */
    private fun getEditorLineHeight(editor: Editor) = editor.lineHeight*getScaleFactor()
    private fun getTabSize(editor: Editor) = editor.getSettings().getTabSize(editor.project)

    private fun generateTextCoordinates(currentEditor: Editor): DoubleArray {
        val document = currentEditor.document
        val batchSize = 10
        val lineHeightSingle = currentEditor.lineHeight

        val yCoordinates = DoubleArray(document.lineCount) { 0.0 }

        var lineNumber = 1
        while (lineNumber < document.lineCount) {
            // Exclusive end index of the current batch, capped at lineCount.
            val batchEnd = min(lineNumber + batchSize, document.lineCount)

            val lastIndexInBatch = batchEnd - 1
            val estimatedYPosition = if (lineNumber > 0)
                yCoordinates[lineNumber - 1] + ((batchEnd - lineNumber) * lineHeightSingle)
            else
                (lastIndexInBatch) * lineHeightSingle

            val lastLineStartOffset = document.getLineStartOffset(lastIndexInBatch)
            val actualYPosition = currentEditor.offsetToXY(lastLineStartOffset).y

            if (estimatedYPosition == actualYPosition.toDouble()) {
                for (lineInBatch in lineNumber until batchEnd) {
                    yCoordinates[lineInBatch] = if(lineInBatch == 0) {
                        0.0
                    }else{
                        yCoordinates[lineInBatch - 1] + lineHeightSingle
                    }
                }
            } else {
                for (lineInBatch in lineNumber until batchEnd) {
                    val lineStart = document.getLineStartOffset(lineInBatch)
                    val individualLineYPosition  = currentEditor.offsetToXY(lineStart).y.toDouble()
                    yCoordinates[lineInBatch] = individualLineYPosition
                }
            }

            // The next batch starts right after this one, so every index from 1 up to lineCount-1
            // is written exactly once.
            lineNumber = batchEnd
        }

        return yCoordinates
    }

    /**
     * Dropped after disposal, for a disposed editor, and while the file is neither foreground nor
     * showing the overlay. cancelAndRequest restarts the 200 ms countdown, so a burst of events
     * collapses into one refresh. Editors without an alarm are skipped.
     */
    private fun requestEditorRefresh(editor: Editor) {
        if (lifetime.isDisposed || editor.isDisposed) return
        val onForegroundOrOverlay = isForeGround || rdiOverlayActive
        if (!onForegroundOrOverlay) return
        RiderFreezeDiagnostics.record(
            "editorReference.requestEditorRefresh",
            "editorGuid=$editorGuid, file=${file.path}, foreground=$isForeGround, rdiOverlayActive=$rdiOverlayActive"
        )
        refreshAlarms[editor]?.cancelAndRequest()
    }

    /**
     * Updates the cached viewport, scroll, scale and offsets without comparing or sending
     * anything. A scroll cached here therefore does not count as a change in the next
     * refreshEditorState.
     */
    private fun updateViewportCache(currentEditor: Editor) {
          currentViewPortWidth = this.getEditorViewPortWidth(currentEditor)
        currentViewPortHeight = this.getEditorViewPortHeight(currentEditor)
        currentScrollPosition = currentScrollPosition(currentEditor)
        currentScalingFactor = getScaleFactor()
        if (currentWindowHandle == 0L) {
            currentWindowHandle = getEditorWindowHandle(currentEditor)
        }

        // locationOnScreen needs a showing component. When it is not showing, or the exception is
        // thrown, the previous offsets are kept.
        if(!currentEditor.component.isShowing) {
            return
        }
        try {
            // Text area origin on screen. For example, a component at x=100 with a 40 px gutter
            // scrolled 10 px right gives 130.
            currentXOffSet = currentEditor.component.locationOnScreen.x + (currentEditor.gutter as JComponent).width - currentEditor.scrollingModel.horizontalScrollOffset
            currentYOffSet = currentEditor.component.locationOnScreen.y - currentEditor.scrollingModel.verticalScrollOffset
        }
        catch (e: IllegalComponentStateException) {}
    }

    /**
     * Measures the editor's whole state and compares it with the cache. When anything differs, it
     * stores the new values, sends one full state message and, if the scaled line height changed,
     * fires editorLineHeightChanged.
     */
    private fun refreshEditorState(currentEditor: Editor) {
        RiderFreezeDiagnostics.record("editorReference.refreshEditorState", "editorGuid=$editorGuid, file=${file.path}")
        val newFont = this.getEditorFont(currentEditor)
        val newBackGroundColor = this.getEditorBackGroundColor(currentEditor)
        val newViewPortWidth = this.getEditorViewPortWidth(currentEditor)
        val newViewPortHeight = this.getEditorViewPortHeight(currentEditor)
        val newScrollPosition = currentScrollPosition(currentEditor)
        val newCharWidth = this.getEditorCharWidth(currentEditor)
        val newFontSize = this.getEditorFontSize(currentEditor)
        val newLineHeight = this.getEditorLineHeight(currentEditor)
        val newYCoordinates = this.generateTextCoordinates(currentEditor)
        val newInlayValues = this.generateInlayCoordinates(currentEditor)
        val newTabSize = this.getTabSize(currentEditor)
        var newWindowHandle = currentWindowHandle

        var xOffset = 0
        var yOffset = 0
        val newScaleFactor = getScaleFactor()

        // The native handle is looked up only while no handle has been resolved. A failed lookup
        // returns 0, so the next refresh tries again.
        if(newWindowHandle == 0L) {
            newWindowHandle = getEditorWindowHandle(currentEditor)
        }

        // When the component is not showing, both offsets stay 0 and are compared as 0 against the
        // cache.
        if(currentEditor.component.isShowing) {
            try {
                xOffset = currentEditor.component.locationOnScreen.x + (currentEditor.gutter as JComponent).width - currentEditor.scrollingModel.horizontalScrollOffset
                yOffset = currentEditor.component.locationOnScreen.y - currentEditor.scrollingModel.verticalScrollOffset
            } catch (e: IllegalComponentStateException) {
            }
        }

        val anyEditorOptionsHaveChange = newFont != currentFont
                || newBackGroundColor != currentBackGroundColor
                || newViewPortWidth != currentViewPortWidth
                || newViewPortHeight != currentViewPortHeight
                || newScrollPosition != currentScrollPosition
                || newCharWidth != currentCharWidth
                || newLineHeight != currentLineHeight
                || newFontSize != currentFontSize
                || !newYCoordinates.contentEquals(currentYCoordinates)
                || !newInlayValues.contentEquals(currentInlayCoordinates)
                || xOffset != currentXOffSet
                || yOffset != currentYOffSet
                || newTabSize != currentTabSize
                || newWindowHandle != currentWindowHandle
                || newScaleFactor != currentScalingFactor

        if(anyEditorOptionsHaveChange) {

            RiderFreezeDiagnostics.record("editorReference.editorStateChanged", "editorGuid=$editorGuid, file=${file.path}")
            currentFont = newFont
            currentBackGroundColor = newBackGroundColor
            currentViewPortWidth = newViewPortWidth
            currentViewPortHeight = newViewPortHeight
            currentCharWidth = newCharWidth
            currentFontSize = newFontSize

            val previousLineHeight = currentLineHeight
            currentLineHeight = newLineHeight

            currentYCoordinates = newYCoordinates
            currentInlayCoordinates = newInlayValues
            currentXOffSet = xOffset
            currentYOffSet = yOffset
            currentTabSize = newTabSize
            currentWindowHandle = newWindowHandle
            currentScrollPosition = newScrollPosition
            currentScalingFactor = newScaleFactor
            // Forces the next overlay frame to rebuild the highlighter against the new geometry.
            resetRdiHighlightRenderer = true

            // The full state goes out before the line-height event, and the shared lineHeight is
            // updated afterwards.
            sendCurrentEditorStateToNCrunch()

            if(newLineHeight != previousLineHeight) {
                lineHeight = newLineHeight
                riderModel.editorLineHeightChanged.fire(EditorLineHeightChangedEvent(file.path, newLineHeight))
            }

        }
    }

    /**
     * Lists every inline inlay in the document with its zero-based logical line and column and its
     * pixel width.
     */
    private fun generateInlayCoordinates(editor: Editor): Array<InlayCoordinate> {
        val inlays = editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength)
        val elements = arrayListOf<InlayCoordinate>()
        inlays.forEach {
            val line = editor.offsetToLogicalPosition(it.offset)
            elements.add(InlayCoordinate(line.line, line.column, it.widthInPixels))
        }
        return elements.toTypedArray()
    }

    private fun currentScrollPosition(currentEditor: Editor) = currentEditor.scrollingModel.verticalScrollOffset

    /**
     * When the component is showing inside a titled JFrame, it finds the native window by that
     * title through user32 FindWindow, registers the pointer with integrationService and returns
     * it. Otherwise, or when the lookup throws, it returns 0.
     */
    private fun getEditorWindowHandle(textEditor: Editor): Long {
        val window = SwingUtilities.getWindowAncestor(textEditor.component)
        if(textEditor.component.isShowing) {
            try {
                if(window is JFrame) {
                    if(window.title != ""){
                        val handle = Win32.user32.FindWindow(null, window.title)
                        val hWndPointer = handle.pointer
                        val hWndForeignPtr = Pointer.nativeValue(hWndPointer)
                        integrationService.registerWindowHandle(hWndPointer)
                        return hWndForeignPtr
                    }
                }
            }
            catch (e: Exception){}
        }
        return 0
    }

    /**
     * Sends only once font name, font size, char width and line height are all set, which in
     * practice means after a refresh has run. Before that, calls, including those from
     * openRdiOverlay, are silent.
     */
    fun sendCurrentEditorStateToNCrunch() {
        if (currentFont != "" && currentFontSize != 0.0 && currentCharWidth != 0.0 && currentLineHeight != 0.0) {
            logger.info("Sending current editor state to NCrunch")
            RiderFreezeDiagnostics.record(
                "editorReference.sendCurrentEditorStateToNCrunch",
                "editorGuid=$editorGuid, file=${file.path}, viewport=${currentViewPortWidth}x$currentViewPortHeight, offsets=$currentXOffSet,$currentYOffSet, windowHandle=$currentWindowHandle"
            )
            val editorInformation = EditorInformationProvided(
                editorGuid,
                currentFont,
                currentFontSize,
                currentCharWidth,
                currentLineHeight,
                currentViewPortWidth,
                currentViewPortHeight,
                currentBackGroundColor,
                currentYCoordinates,
                currentXOffSet,
                currentYOffSet,
                currentTabSize,
                currentWindowHandle,
                currentScalingFactor,
                currentScrollPosition,
                currentInlayCoordinates)

            riderModel.sendEditorInformation.fire(editorInformation)
        }
    }

    /**
     * Uses the component's background when it has one, and the scheme's default background
     * otherwise, as a packed RGB int.
     */
    private fun getEditorBackGroundColor(currentEditor: Editor) = currentEditor.component.background?.rgb ?: currentEditor.colorsScheme.defaultBackground.rgb
    /**
     * Includes the horizontal scroll offset. For example, 800 px visible scrolled 50 px right
     * gives 850.0.
     */
    private fun getEditorViewPortWidth( editor: Editor) = (editor.scrollingModel.visibleArea.width.toDouble() + editor.scrollingModel.horizontalScrollOffset)
    private fun getEditorViewPortHeight(editor: Editor) = (editor.scrollingModel.visibleArea.height.toDouble())
    /**
     * The width of 'm' in the scheme's plain editor font, measured with the component's font
     * metrics.
     */
    private fun getEditorCharWidth(editor: Editor) = editor.component.getFontMetrics(editor.colorsScheme.getFont(EditorFontType.PLAIN) ).charWidth('m').toDouble()
    private fun getEditorFontSize(editor: Editor) = editor.colorsScheme.editorFontSize.toDouble()
    private fun getEditorFont(editor: Editor) = editor.colorsScheme.editorFontName

    /**
     * Keeps one range highlighter covering every line at layer 7001, with rdiHighlightRenderer as
     * its custom renderer. It is created when missing or rebuilt after a state change, and in
     * every case the editor component is repainted to show the newest frame.
     */
    private fun setupOrInvalidateRdiHighlighter(editor: TextEditor) {
        var rdiHighlighter = getRdiHighlighterForEditor(editor)
        if(rdiHighlighter == null || resetRdiHighlightRenderer) {
            if(rdiHighlighter != null) {
                editor.editor.markupModel.removeHighlighter(rdiHighlighter)
            }
            val startLineOffset = editor.editor.document.getLineStartOffset(0)
            val endLineOffset = editor.editor.document.getLineEndOffset(editor.editor.document.lineCount - 1)
            rdiHighlighter = editor.editor.markupModel.addRangeHighlighter(startLineOffset, endLineOffset, 7001, null, HighlighterTargetArea.LINES_IN_RANGE)
            rdiHighlighter.customRenderer = rdiHighlightRenderer
        }
        editor.component.invalidate()
        editor.component.repaint()
    }

    /**
     * Finds the overlay highlighter by comparing each highlighter's custom renderer with this
     * instance's renderer.
     */
    private fun getRdiHighlighterForEditor(editor: TextEditor) = editor.editor.markupModel.allHighlighters.firstOrNull {
        it.customRenderer == rdiHighlightRenderer
    }

    /**
     * The flag is cleared first so applyReceiverState stops the overlay receiver before the
     * visuals are removed.
     */
    fun closeRdiOverlay()
    {
        RiderFreezeDiagnostics.record("editorReference.closeRdiOverlay", "editorGuid=$editorGuid, file=${file.path}")
        rdiOverlayActive = false
        applyReceiverState()
        hideRdiOverlayVisuals()
    }

    /**
     * Sends the current geometry first, when enabled, so the renderer has it before frames are
     * requested. The receiver starts only when the system is also enabled and the file is
     * foreground.
     */
    fun openRdiOverlay()
    {
        RiderFreezeDiagnostics.record("editorReference.openRdiOverlay", "editorGuid=$editorGuid, file=${file.path}")
        rdiOverlayActive = true
        if (systemEnabled) {
            sendCurrentEditorStateToNCrunch()
        }
        applyReceiverState()
    }

    /**
     * Ignores repeated calls. It fires editorIsForeground and then lets applyReceiverState start
     * the receivers this file qualifies for.
     */
    fun markAsForeground(){
        if(isForeGround) {return}
        this.isForeGround = true
        logger.debug("EditorReference: $file has been marked as foreground")
        RiderFreezeDiagnostics.record("editorReference.foreground", "editorGuid=$editorGuid, file=${file.path}")
        riderModel.editorIsForeground.fire(editorGuid)
        applyReceiverState()
    }

    /**
     * Ignores repeated calls. It fires editorIsBackground and then stops both receivers through
     * applyReceiverState.
     */
    fun markAsBackground() {
        if(!isForeGround) {return}
        this.isForeGround = false
        logger.debug("EditorReference: $file has been marked as background")
        RiderFreezeDiagnostics.record("editorReference.background", "editorGuid=$editorGuid, file=${file.path}")
        riderModel.editorIsBackground.fire(editorGuid)
        applyReceiverState()
    }

    /**
     * The pixel scale of the first open editor's graphics configuration. It is 1.0 when no editor,
     * component or configuration is available.
     */
    fun getScaleFactor() =  this.openEditorsForFile.firstOrNull()?.editor?.component?.graphicsConfiguration?.let {
        JBUIScale.pixScale(it).toDouble()
    } ?: 1.0

    /**
     * Data-class equality compares all six fields, which is what the duplicate-frame check in
     * markerImageReceived relies on.
     */
    private data class MarkerFrameSignature(
        val width: Int,
        val height: Int,
        val lineHeightBits: Long,
        val imageHash: Int,
        val secondaryPayloadSize: Int,
        val secondaryPayloadHash: Int
    )

    companion object {
        private val logger = Logger.getInstance( EditorReference::class.java )
        /**
         * Moves the caret to the zero-based logical position and scrolls it to the centre of the
         * view. A null editor does nothing.
         */
        fun jumpInEditor(line: Int, column: Int, textEditor: TextEditor?) {
            if(textEditor != null) {
                textEditor.editor.caretModel.moveToLogicalPosition(LogicalPosition(line, column))
                textEditor.editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
                logger.info("RDI: jumpInEditor")
            }
        }
    }
}
