/*
 * Connects the NCrunch protocol model to Rider's editors and debugger for one project. The
 * constructor subscribes to model signals on the UI thread. Most handlers move their work to the
 * UI thread, while process attach runs in its own coroutine scope. The shared state is
 * filesWithOpenEditors, a map from file path to EditorReference guarded by syncLock. The editor
 * lifecycle calls fill and drain that map, and the GUID-based handlers (overlay, editor
 * information) look references up in it. Attaching follows a fixed order: find the process,
 * attach, poll until the session becomes current, then fire debuggerAttached exactly once.
 */
package com.dranoza.software.ncrunch.editor

import com.intellij.execution.process.ProcessInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.execution.ParametersListUtil
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.attach.LocalAttachHost
import com.intellij.xdebugger.impl.XSourcePositionImpl
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rider.debugger.DotNetDebugProcess
import com.jetbrains.rider.debugger.RunsInMixedMode
import com.jetbrains.rider.debugger.attach.dotnet.MsNetAttachDebugger
import com.jetbrains.rider.debugger.attach.processes.MsClrAttachableProcessesHost
import com.jetbrains.rider.model.GenericProcessInfoBase
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.ErrorService
import com.dranoza.software.ncrunch.diagnostics.RiderFreezeDiagnostics
import com.dranoza.software.ncrunch.model.BreakPoint
import com.dranoza.software.ncrunch.model.FileRenamedEvent
import com.dranoza.software.ncrunch.model.JumpToDocumentLineEvent
import com.dranoza.software.ncrunch.model.NCrunchSystemDisabledEvent
import com.dranoza.software.ncrunch.model.ProcessId
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import com.sun.jna.Pointer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance per project; as a Disposable it gets dispose() when the project closes, which stops
 * the attach coroutines and the shared-memory threads.
 */
@Service(Service.Level.PROJECT)
class EditorIntegrationService(val project : Project) : Disposable {
    private val logger: Logger = Logger.getInstance(EditorIntegrationService::class.java)
    /**
     * Keyed by VirtualFile.path, with one EditorReference per file even when several editors show
     * that file. Reads and writes are meant to happen under syncLock.
     */
    var filesWithOpenEditors: HashMap<String, EditorReference> = HashMap()
    private val syncLock = Any()
    /**
     * Written by the model's disable handler and read when a new EditorReference is
     * created, so an editor opened later starts in the current state.
     */
    @Volatile private var systemEnabled : Boolean = true
    private val sharedMemoryThreadId = AtomicInteger(1)
    /**
     * A cached pool creates threads on demand and reuses idle ones. Daemon threads do not keep the
     * JVM alive, and priority 4 is one step below the default of 5.
     */
    private val sharedMemoryExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "NCrunch-SharedMem-" + sharedMemoryThreadId.getAndIncrement()).apply {
            isDaemon = true
            priority = 4
        }
    }
    /**
     * Every EditorReference created in registerOpenedEditor receives this dispatcher, so all of
     * them run their shared-memory work on the same thread pool.
     */
    val sharedMemoryDispatcher: CoroutineDispatcher = sharedMemoryExecutor.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed attach from cancelling other attaches that are still running
     * in this scope.
     */
    private val attachScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        logger.info("EditorIntegrationService is starting up and listening for NCrunch events.")
        RiderFreezeDiagnostics.record("editorIntegration.start", "project=${project.name}")
        // Subscriptions are made on the UI thread and bound to project.lifetime, so they end when
        // the project terminates, with no explicit unadvise.
        ApplicationManager.getApplication().invokeLater{
            logger.info("EditorIntegrationService has switched to the UI thread to listen to editor events.")
            RiderFreezeDiagnostics.record("editorIntegration.subscribeModelEvents")
            project.solution.nCrunchForRiderModel.jumpToDocument.advise(project.lifetime, this::jumpToDocument)
            project.solution.nCrunchForRiderModel.setBreakPoint.advise(project.lifetime, this::setBreakPoint)
            project.solution.nCrunchForRiderModel.attachToProcess.advise(project.lifetime, this::attachToProcess)
            project.solution.nCrunchForRiderModel.detachFromProcess.advise(project.lifetime, this::detachFromProcess)
            project.solution.nCrunchForRiderModel.requestEditorInformation.advise(project.lifetime, this::editorInformationRequested)
            project.solution.nCrunchForRiderModel.closeRdiOverlay.advise(project.lifetime, this::closeRdiOverlay)
            project.solution.nCrunchForRiderModel.openRdiOverlay.advise(project.lifetime, this::openRdiOverlay)
            project.solution.nCrunchForRiderModel.systemDisabled.advise(project.lifetime, this::systemDisabled)
        }
    }

    /**
     * Cancels pending attaches first, then stops accepting shared-memory work and waits up to five
     * seconds for running tasks to finish.
     */
    override fun dispose() {
        RiderFreezeDiagnostics.record("editorIntegration.dispose")
        attachScope.cancel()
        sharedMemoryExecutor.shutdown()
        sharedMemoryExecutor.awaitTermination(5, TimeUnit.SECONDS)
    }

    private fun systemDisabled(e: NCrunchSystemDisabledEvent)
    {
        systemEnabled = false
        RiderFreezeDiagnostics.record("model.systemDisabled")
        ApplicationManager.getApplication().invokeLater {
            ErrorService.doWithErrorHandling(project) {
                synchronized(syncLock){
                    filesWithOpenEditors.values.forEach { it.setSystemEnabled(false) }
                }
            }
        }
    }

    /**
     * The model may signal on any thread, so the lookup and the overlay change are deferred to the
     * UI thread.
     */
    private fun closeRdiOverlay(editorGuid: UUID)
    {
        RiderFreezeDiagnostics.record("model.closeRdiOverlay", "editorGuid=$editorGuid")
        ApplicationManager.getApplication().invokeLater {
            runOnEditorIdentifiedBy(editorGuid) { editorRef -> editorRef.closeRdiOverlay() }
        }
    }

    private fun openRdiOverlay(editorGuid: UUID)
    {
        RiderFreezeDiagnostics.record("model.openRdiOverlay", "editorGuid=$editorGuid")
        ApplicationManager.getApplication().invokeLater {
            runOnEditorIdentifiedBy(editorGuid) { editorRef -> editorRef.openRdiOverlay() }
        }
    }

    private fun editorInformationRequested(editorGuid: UUID)
    {
        RiderFreezeDiagnostics.record("model.requestEditorInformation", "editorGuid=$editorGuid")
        ApplicationManager.getApplication().invokeLater {
            runOnEditorIdentifiedBy(editorGuid) { editorRef -> editorRef.sendCurrentEditorStateToNCrunch() }
        }
    }

    /**
     * The process id is not used: whatever process the current debug session has is detached. If
     * there is no session, nothing happens.
     */
    private fun detachFromProcess(ignoredProcessId: ProcessId)
    {
        RiderFreezeDiagnostics.record("model.detachFromProcess", "processId=${ignoredProcessId.id}")
        ApplicationManager.getApplication().invokeLater({
            if (project.isDisposed) return@invokeLater

            ErrorService.doWithErrorHandling(project){
                val debugProcess = XDebuggerManager.getInstance(project).currentSession?.debugProcess
                debugProcess?.processHandler?.detachProcess()
            }
        }, ModalityState.defaultModalityState())
    }

    /**
     * Runs on Dispatchers.Default because enumerating processes and waiting for the session can
     * take a while and must not block the UI thread.
     */
    private fun attachToProcess(processId: ProcessId)
    {
        RiderFreezeDiagnostics.record("model.attachToProcess", "processId=${processId.id}")
        attachScope.launch {
            try {
                val processesHost = ApplicationManager.getApplication().getService(MsClrAttachableProcessesHost::class.java)
                val processes = processesHost.calculateLocalProcesses(project)
                // singleOrNull fails on both zero and duplicate matches, and either case ends up
                // in the error notification below.
                val process = processes.singleOrNull { it.id == processId.id } ?: throw IllegalStateException("Process not found")
                val rdProcess = process as? GenericProcessInfoBase ?: throw IllegalStateException("Unexpected process type")
                // The attach needs exactly one runtime; a process that reports none or several is
                // rejected.
                val runtime = rdProcess.runtimes.singleOrNull() ?: throw IllegalStateException("Cannot choose single runtime")
                val debugger = MsNetAttachDebugger(rdProcess, runtime, RunsInMixedMode(false))
                // The arguments field is the command line without its first token. For example,
                // "app.exe --a b" parses to [app.exe, --a, b], which joins back to "--a b".
                val processInfo = ProcessInfo(
                    rdProcess.id,
                    rdProcess.commandLine,
                    rdProcess.name,
                    ParametersListUtil.join(ParametersListUtil.parse(rdProcess.commandLine).drop(1)))


                // A session that is current already belongs to another process, so the poll skips it.
                val previousDebugProcess = XDebuggerManager.getInstance(project).currentSession?.debugProcess
                debugger.attachDebugSession(project, LocalAttachHost.INSTANCE, processInfo)
                // attachDebugSession returns before the new session is current, so the code polls
                // for the resulting DotNetDebugProcess.
                val dotNetDebugProcess = waitForAttachedDebugProcess(previousDebugProcess)
                
                // ModalityState.any() lets this block run even while a modal dialog is open, so
                // the attach notice is not held back.
                withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                    if (project.isDisposed) return@withContext
                    fireDebuggerAttachedWhenReady(dotNetDebugProcess, processId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures, including the IllegalStateExceptions thrown above and by the
                // wait, are shown to the user together with their stack trace.
                ErrorService.notifyUserOfError(e.message.toString(), e.stackTraceToString(), project)
            }
        }
    }

    // Polls the debugger until the attached .NET debug process becomes the current session; after
    // 30 seconds without one it throws, so attachToProcess reports it.
    private suspend fun waitForAttachedDebugProcess(previousDebugProcess: XDebugProcess?): DotNetDebugProcess =
        withTimeoutOrNull(30_000) {
            // Each check reads the debugger manager on the EDT, 100 ms apart, so the 30-second
            // timeout allows roughly 300 checks.
            var dotNetDebugProcess: DotNetDebugProcess? = null
            while (dotNetDebugProcess == null) {
                dotNetDebugProcess = withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
                    // Throwing here ends the wait early, and attachToProcess's catch reports it.
                    if (project.isDisposed) throw IllegalStateException("Project disposed")
                    (XDebuggerManager.getInstance(project).currentSession?.debugProcess as? DotNetDebugProcess)
                        ?.takeIf { it !== previousDebugProcess }
                }
                if (dotNetDebugProcess == null) {
                    delay(100)
                }
            }
            dotNetDebugProcess
        } ?: throw IllegalStateException("The attached debug session did not start")

    private fun fireDebuggerAttachedWhenReady(dotNetDebugProcess: DotNetDebugProcess, processId: ProcessId)
    {
        // Both the subscription and the immediate check below can fire, so this flag makes
        // debuggerAttached go out at most once per attach.
        val debuggerAttachedHasBeenSent = AtomicBoolean(false)

        fun fireDebuggerAttached() {
            val isFirstTime = debuggerAttachedHasBeenSent.compareAndSet(false, true)
            if (isFirstTime) {
                project.solution.nCrunchForRiderModel.debuggerAttached.fire(processId)
            }
        }

        // The subscription is made before the state is checked, so readiness that happens between
        // the two steps is not missed. If the target is already ready, the check fires and the
        // guard ignores the later signal.
        dotNetDebugProcess.sessionProxy.targetReady.adviseOnce(project.lifetime) { fireDebuggerAttached() }
        if (dotNetDebugProcess.initializedDebugConnection.valueOrNull == true || dotNetDebugProcess.sessionProxy.initialized.valueOrNull == true) {
            fireDebuggerAttached()
        }
    }

    /**
     * Unlike the overlay handlers, this runs on the thread the model delivers on, without
     * invokeLater.
     */
    private fun setBreakPoint(breakPoint: BreakPoint)
    {
        RiderFreezeDiagnostics.record(
            "model.setBreakPoint",
            "file=${breakPoint.documentFilePath}, line=${breakPoint.line}")

        ErrorService.doWithErrorHandling(project) {

            val foundFile = VirtualFileManager.getInstance().
                findFileByNioPath(Path.of(breakPoint.documentFilePath))

            if (foundFile != null)
            {
                val sourcePosition = XSourcePositionImpl.create(foundFile, breakPoint.line - 1)
                // openFile with focus=true opens the file or brings an existing tab forward. Only
                // the first returned editor is used, and only if it is a TextEditor.
                val openedEditors = FileEditorManager.getInstance(project).openFile(foundFile, true)
                if (openedEditors.any() && openedEditors[0] is TextEditor){
                    val sourceEditor = (openedEditors[0] as TextEditor).editor
                    // This toggles, so if the line already has a line breakpoint, the call removes
                    // it instead of adding one.
                    val breakpointPromise = XBreakpointUtil.toggleLineBreakpoint(
                        project, sourcePosition, false, sourceEditor, true, false, false)

                    // The promise is checked only at this moment; if it resolves later, nothing is
                    // logged.
                    if (breakpointPromise.isSucceeded) {
                        logger.info("Breakpoint is set (${breakPoint.line}, ${breakPoint.documentFilePath})")
                    }
                }
            }
            else
            {
                logger.debug("Document not found, can't jump to (${breakPoint.line}, ${breakPoint.documentFilePath})")
            }
        }
    }

    /**
     * Line and column go unchanged to EditorReference.jumpInEditor, which decides how to map them.
     * Files that are not found are only logged.
     */
    private fun jumpToDocument(jumpToDocumentLineEvent: JumpToDocumentLineEvent)
    {
        RiderFreezeDiagnostics.record(
            "model.jumpToDocument",
            "file=${jumpToDocumentLineEvent.documentFilePath}, line=${jumpToDocumentLineEvent.line}, column=${jumpToDocumentLineEvent.column}")

        ErrorService.doWithErrorHandling(project) {

            val foundFile = VirtualFileManager.getInstance().
                findFileByNioPath(Path.of(jumpToDocumentLineEvent.documentFilePath))

            if (foundFile != null)
            {
                val openedEditors = FileEditorManager.getInstance(project).openFile(foundFile, true)
                if (openedEditors.any() && openedEditors[0] is TextEditor){
                    logger.debug(
                        "Jumping to opened document location (${jumpToDocumentLineEvent.line}, ${jumpToDocumentLineEvent.column}) ${jumpToDocumentLineEvent.documentFilePath}")
                    EditorReference.jumpInEditor(
                        jumpToDocumentLineEvent.line,
                        jumpToDocumentLineEvent.column,
                        openedEditors[0] as TextEditor)
                }
            }
            else
            {
                logger.debug("Document not found, can't jump to (${jumpToDocumentLineEvent.line}, ${jumpToDocumentLineEvent.column}) ${jumpToDocumentLineEvent.documentFilePath}")
            }
        }
    }

    /**
     * Scans every reference and runs the function on each one whose editorGuid matches, so
     * duplicate GUIDs would each be called. All current callers run this on the UI thread.
     */
    private fun runOnEditorIdentifiedBy(editorGuid: UUID, functionToRun: (EditorReference) -> Unit)
    {
        ErrorService.doWithErrorHandling(project) {
            synchronized(syncLock) {
                for (referencedEditor in filesWithOpenEditors) {
                    if (isEditorForIdentifier(referencedEditor, editorGuid)) {
                        functionToRun(referencedEditor.value)
                    }
                }
            }
        }
    }

    private fun isEditorForIdentifier(editor: Map.Entry<String, EditorReference>, id: UUID)
    : Boolean
    {
        return editor.value.editorGuid == id
    }

    /**
     * Makes sure the main window handle is sent to NCrunch once for the life of this service.
     */
    private var windowHandleSent = false
    fun registerWindowHandle(windowHandle: Pointer) {
        if (windowHandleSent) return
        windowHandleSent = true
        // The raw native address of the pointer is sent as a number.
        project.solution.nCrunchForRiderModel.sendMainWindowHandle.fire(Pointer.nativeValue(windowHandle))
    }

    /**
     * Nothing is registered unless the file has both a selected editor and a Document.
     */
    fun registerOpenedEditor(file: VirtualFile, manager: FileEditorManager) {
        ErrorService.doWithErrorHandling(project) {
            val filePath = file.path
            val fileEditor = manager.getSelectedEditor(file)
            val document: Document? = FileDocumentManager.getInstance().getDocument(file)

            if (fileEditor != null && document != null) {
                synchronized(syncLock) {
                    // Only the first editor for a path creates the reference and the document
                    // listener. The listener's parent disposable is the reference's lifetime, so
                    // it is removed when the file's last editor closes.
                    if (!filesWithOpenEditors.containsKey(filePath)) {
                        val editorReference = EditorReference(file, this, project, sharedMemoryDispatcher, document)
                        editorReference.setSystemEnabled(systemEnabled)
                        filesWithOpenEditors[filePath] = editorReference
                        document.addDocumentListener(EditorDocumentListener(this), editorReference.lifetime)
                    }
                    // Every call, including the first, records one more text editor on the
                    // reference. openedEditorClosed balances this by unregistering one editor per
                    // close.
                    filesWithOpenEditors[filePath]?.registerTextEditor()
                }
            }
        }
    }

    /**
     * The reference stays in the map until its last editor closes. editorClosed is fired for the
     * path even when the path was never tracked.
     */
    fun openedEditorClosed(file:VirtualFile) {
        ErrorService.doWithErrorHandling(project) {
            synchronized(syncLock) {
                if (filesWithOpenEditors.containsKey(file.path)) {
                    filesWithOpenEditors[file.path]?.unregisterTextEditor()
                    val editorReference = filesWithOpenEditors[file.path]
                    if (editorReference?.allEditorsAreClosed() == true) {
                        filesWithOpenEditors.remove(file.path)
                    }
                }
            }
            project.solution.nCrunchForRiderModel.editorClosed.fire(file.path)
        }
    }

    /**
     * Moves the existing reference to the new key and points it at the renamed file. Untracked
     * paths cause no event.
     */
    fun registerNameChange(oldPath: String, newPath: String, file: VirtualFile) {
        ErrorService.doWithErrorHandling(project) {
            if (filesWithOpenEditors.containsKey(oldPath)) {
                val editorRef = filesWithOpenEditors[oldPath]
                filesWithOpenEditors.remove(oldPath)
                editorRef!!.file = file
                filesWithOpenEditors[newPath] = editorRef
                // Paths are sent with backslashes, so "C:/src/a.cs" becomes "C:\src\a.cs".
                project.solution.nCrunchForRiderModel.editorFileNameRenamed.fire(
                    FileRenamedEvent(oldPath.replace('/', '\\'), newPath.replace('/', '\\'))
                )
            }
        }
    }

    /**
     * A file counts as foreground if any selected editor in any split shows it; every other
     * tracked file is marked as background.
     */
    fun refreshCurrentlyOpenEditors() {
        ErrorService.doWithErrorHandling(project) {
            synchronized(syncLock) {
                val fileEditorManager = FileEditorManager.getInstance(project)
                for (fileWithOpenEditor in filesWithOpenEditors) {
                    val file = fileWithOpenEditor.value.file
                    val isOpen = fileEditorManager.selectedEditors.any { it.file == file }
                    if (isOpen) {
                        fileWithOpenEditor.value.markAsForeground()
                    } else {
                        fileWithOpenEditor.value.markAsBackground()
                    }
                }
            }
        }
    }
}
