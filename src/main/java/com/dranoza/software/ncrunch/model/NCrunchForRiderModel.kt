/*
 * Declares a protocol extension that groups fifty named rd signals, each carrying one message type
 * between the two sides of the connection, for logging, popups, debugging, editors, tool windows,
 * menus and a status icon. The public no-argument constructor creates every signal with its
 * marshaller. The init blocks then mark forty-five of them async and register all fifty as named
 * bindable children, while the companion registers the payload serializers and supplies the model
 * hash. Callers reach a signal only through a typed getter, which decides whether this side may
 * fire it or only subscribe to it. Signal order and names must stay consistent across the
 * constructors, getters, init blocks, print and deepClone.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IAsyncSignal
import com.jetbrains.rd.util.reactive.IAsyncSource
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.string.PrettyPrinter
import java.util.UUID

/**
 * Private primary constructor that takes every signal ready-made. The public constructor and
 * deepClone both call it, so its parameter order sets the positional order they must follow.
 * Several neighbours share a payload type, for example the three UUID signals editorIsBackground,
 * editorIsForeground and requestEditorInformation. A swapped argument therefore still compiles but
 * wires one event to another's signal.
 */
class NCrunchForRiderModel private constructor(
    private val _logUnified: RdSignal<String>,
    private val _hideCornerPopup: RdSignal<Unit>,
    private val _cornerPopupCallBack: RdSignal<UUID>,
    private val _showCornerPopup: RdSignal<CornerPopup>,
    private val _nCrunchVersion: RdSignal<String>,
    private val _setBreakPoint: RdSignal<BreakPoint>,
    private val _attachToProcess: RdSignal<ProcessId>,
    private val _detachFromProcess: RdSignal<ProcessId>,
    private val _debuggerAttached: RdSignal<ProcessId>,
    private val _updateGlobalErrors: RdSignal<String>,
    private val _errorEvent: RdSignal<IntelliJGlobalError>,
    private val _solutionIsLoaded: RdSignal<Unit>,
    private val _requestSolutionIsLoaded: RdSignal<Unit>,
    private val _systemDisabled: RdSignal<NCrunchSystemDisabledEvent>,
    private val _editorFileNameRenamed: RdSignal<FileRenamedEvent>,
    private val _editorOpened: RdSignal<EditorOpenedEvent>,
    private val _editorLineHeightChanged: RdSignal<EditorLineHeightChangedEvent>,
    private val _editorClosed: RdSignal<String>,
    private val _documentChanged: RdSignal<DocumentChangedEvent>,
    private val _jumpToDocument: RdSignal<JumpToDocumentLineEvent>,
    private val _sendMouseEvent: RdSignal<MarkerMouseEvent>,
    private val _sendMouseLeaveEvent: RdSignal<MarkerMouseLeaveEvent>,
    private val _caretChanged: RdSignal<EditorCaretChange>,
    private val _editorIsBackground: RdSignal<UUID>,
    private val _editorIsForeground: RdSignal<UUID>,
    private val _requestEditorInformation: RdSignal<UUID>,
    private val _sendEditorInformation: RdSignal<EditorInformationProvided>,
    private val _closeRdiOverlay: RdSignal<UUID>,
    private val _openRdiOverlay: RdSignal<UUID>,
    private val _sendRdiMouseEvent: RdSignal<RdiMouseEvent>,
    private val _sendRdiMouseLeaveEvent: RdSignal<RdiMouseLeaveEvent>,
    private val _requestRiderTheme: RdSignal<Unit>,
    private val _updateRiderThemeInfo: RdSignal<RiderThemeInfo>,
    private val _toolWindowOpened: RdSignal<String>,
    private val _toolWindowVisibilityChanged: RdSignal<ToolWindowVisibilityChange>,
    private val _bindToolWindow: RdSignal<BindToolWindow>,
    private val _showToolWindow: RdSignal<String>,
    private val _toolWindowFocusChangeFromRider: RdSignal<ToolWindowFocus>,
    private val _toolWindowFocussedFromNCrunch: RdSignal<String>,
    private val _scalingChangedForToolWindow: RdSignal<ToolWindowScalingChanged>,
    private val _menuClicked: RdSignal<MenuItemId>,
    private val _getMenuStatus: RdSignal<MenuStatus>,
    private val _getMenuText: RdSignal<MenuText>,
    private val _requestMenuStatus: RdSignal<Int>,
    private val _sendMainWindowHandle: RdSignal<Long>,
    private val _requestStatusIconWindow: RdSignal<WindowLocation>,
    private val _hideStatusIconWindow: RdSignal<Unit>,
    private val _openStatusIconMemoryMap: RdSignal<UUID>,
    private val _bindingStatusIcon: RdSignal<Unit>,
    private val _sendStatusIconHeight: RdSignal<Int>,
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * Registers a lazy marshaller for each structured payload type under a fixed RdId, so the
         * class behind each name is loaded only when the framework first needs it. The RdId
         * identifies the type on the wire, so each number must equal the one the other side uses.
         * Changing one breaks decoding of that type without a compile error. Some registered
         * types, such as ModelLogVerbosity or InlayCoordinate, are the payload of no signal
         * declared here, so this list is not a copy of the signal list and is edited on its own.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            // The companion's class loader is handed to every marshaller, so the named classes are
            // resolved from the same loader that loaded this model.
            val classLoader = javaClass.classLoader
            // Each entry pairs an id with a fully qualified class name written as a string.
            // Renaming or moving a payload class leaves this call compiling, and the mistake only
            // surfaces when that type is first looked up.
            serializers.register(LazyCompanionMarshaller(RdId(5154762600128109127L), classLoader, "com.dranoza.software.ncrunch.model.NCrunchSystemDisabledEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(3538024223682687412L), classLoader, "com.dranoza.software.ncrunch.model.DocumentChangedEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(2567570080490475923L), classLoader, "com.dranoza.software.ncrunch.model.EditorCaretChange"))
            serializers.register(LazyCompanionMarshaller(RdId(2577791361897196593L), classLoader, "com.dranoza.software.ncrunch.model.EditorOpenedEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(8442011171686793633L), classLoader, "com.dranoza.software.ncrunch.model.EditorLineHeightChangedEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(-3516641126377644253L), classLoader, "com.dranoza.software.ncrunch.model.FileRenamedEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(-8573737474552446277L), classLoader, "com.dranoza.software.ncrunch.model.IntelliJGlobalError"))
            // Ids are matched by value, not by position, so reordering these calls does not change
            // what goes on the wire. Giving two names the same id would make their payloads
            // indistinguishable.
            serializers.register(LazyCompanionMarshaller(RdId(469679303945226653L), classLoader, "com.dranoza.software.ncrunch.model.ModelLogVerbosity"))
            serializers.register(LazyCompanionMarshaller(RdId(1660188790199922283L), classLoader, "com.dranoza.software.ncrunch.model.NCrunchLogMessage"))
            serializers.register(LazyCompanionMarshaller(RdId(3733577955783064477L), classLoader, "com.dranoza.software.ncrunch.model.ToolWindowVisibilityChange"))
            serializers.register(LazyCompanionMarshaller(RdId(-6484201111617476936L), classLoader, "com.dranoza.software.ncrunch.model.BindToolWindow"))
            serializers.register(LazyCompanionMarshaller(RdId(-3437581078643407952L), classLoader, "com.dranoza.software.ncrunch.model.RiderThemeInfo"))
            serializers.register(LazyCompanionMarshaller(RdId(17698062779443776L), classLoader, "com.dranoza.software.ncrunch.model.MenuItemId"))
            serializers.register(LazyCompanionMarshaller(RdId(17698063065624228L), classLoader, "com.dranoza.software.ncrunch.model.MenuStatus"))
            serializers.register(LazyCompanionMarshaller(RdId(18416298731615L), classLoader, "com.dranoza.software.ncrunch.model.MenuText"))
            serializers.register(LazyCompanionMarshaller(RdId(8222900877554523832L), classLoader, "com.dranoza.software.ncrunch.model.WindowLocation"))
            serializers.register(LazyCompanionMarshaller(RdId(-3599769017882908081L), classLoader, "com.dranoza.software.ncrunch.model.JumpToDocumentLineEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(-7389853288129174610L), classLoader, "com.dranoza.software.ncrunch.model.MarkerMouseEventPoint"))
            serializers.register(LazyCompanionMarshaller(RdId(2638501678924043010L), classLoader, "com.dranoza.software.ncrunch.model.MarkerMouseEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(-7389682813311504709L), classLoader, "com.dranoza.software.ncrunch.model.MarkerMouseLeaveEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(17418050096002116L), classLoader, "com.dranoza.software.ncrunch.model.BreakPoint"))
            serializers.register(LazyCompanionMarshaller(RdId(573821986065687L), classLoader, "com.dranoza.software.ncrunch.model.ProcessId"))
            serializers.register(LazyCompanionMarshaller(RdId(-5324531156607664771L), classLoader, "com.dranoza.software.ncrunch.model.ToolWindowFocus"))
            serializers.register(LazyCompanionMarshaller(RdId(-2365917275815568220L), classLoader, "com.dranoza.software.ncrunch.model.InlayCoordinate"))
            serializers.register(LazyCompanionMarshaller(RdId(3011634966873033647L), classLoader, "com.dranoza.software.ncrunch.model.EditorInformationProvided"))
            serializers.register(LazyCompanionMarshaller(RdId(-4802216057384142430L), classLoader, "com.dranoza.software.ncrunch.model.MouseCursorType"))
            serializers.register(LazyCompanionMarshaller(RdId(542260125792929719L), classLoader, "com.dranoza.software.ncrunch.model.ElementInfo"))
            serializers.register(LazyCompanionMarshaller(RdId(-3804807709877454983L), classLoader, "com.dranoza.software.ncrunch.model.RdiMouseEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(7907864674668035614L), classLoader, "com.dranoza.software.ncrunch.model.RdiMouseButtonState"))
            serializers.register(LazyCompanionMarshaller(RdId(-3314994925115982684L), classLoader, "com.dranoza.software.ncrunch.model.RdiMouseLeaveEvent"))
            serializers.register(LazyCompanionMarshaller(RdId(-3315165399933652585L), classLoader, "com.dranoza.software.ncrunch.model.RdiMouseEventPoint"))
            serializers.register(LazyCompanionMarshaller(RdId(-5496765504968107421L), classLoader, "com.dranoza.software.ncrunch.model.CornerPopupLabelWrapper"))
            serializers.register(LazyCompanionMarshaller(RdId(540711303263955268L), classLoader, "com.dranoza.software.ncrunch.model.CornerPopup"))
            // Only structured types appear in this list. Signals carrying String, UUID, Int, Long
            // or Unit use the built-in FrameworkMarshallers passed in the public constructor and
            // need no entry here.
            serializers.register(LazyCompanionMarshaller(RdId(-3970621019214181848L), classLoader, "com.dranoza.software.ncrunch.model.ToolWindowScalingChanged"))
        }
        
        
        
        
        
        /**
         * Hash of the whole model definition, exposed per instance through serializationHash
         * below. The framework compares it with the counterpart's hash when the extension
         * connects, so a change to any signal or payload made on one side only shows up as a
         * mismatch.
         */
        const val serializationHash = -892148533308082164L
        
    }
    // Points the framework at the companion, so the registrations in registerSerializersCore are
    // applied to the serializers of the protocol this extension binds to.
    override val serializersOwner: ISerializersOwner get() = NCrunchForRiderModel
    override val serializationHash: Long get() = NCrunchForRiderModel.serializationHash
    
    //fields
    val logUnified: IAsyncSource<String> get() = _logUnified
    // Each getter returns the same private signal under a narrower interface. IAsyncSource and
    // ISource allow only subscribing, while IAsyncSignal and ISignal also allow fire. For example,
    // hideCornerPopup can only be listened to from this side. Widening or narrowing a getter
    // changes what code on this side may do with that signal, not the signal itself.
    val hideCornerPopup: IAsyncSource<Unit> get() = _hideCornerPopup
    // cornerPopupCallBack is the only one of the three popup signals that this side can fire;
    // showCornerPopup and hideCornerPopup are only listened to here.
    val cornerPopupCallBack: IAsyncSignal<UUID> get() = _cornerPopupCallBack
    val showCornerPopup: IAsyncSource<CornerPopup> get() = _showCornerPopup
    val nCrunchVersion: IAsyncSource<String> get() = _nCrunchVersion
    // setBreakPoint, attachToProcess, detachFromProcess, debuggerAttached and
    // scalingChangedForToolWindow use the non-async ISource or ISignal. These match the five
    // signals the first init block leaves without the async flag.
    val setBreakPoint: ISource<BreakPoint> get() = _setBreakPoint
    val attachToProcess: ISource<ProcessId> get() = _attachToProcess
    val detachFromProcess: ISource<ProcessId> get() = _detachFromProcess
    val debuggerAttached: ISignal<ProcessId> get() = _debuggerAttached
    val updateGlobalErrors: IAsyncSource<String> get() = _updateGlobalErrors
    val errorEvent: IAsyncSource<IntelliJGlobalError> get() = _errorEvent
    // solutionIsLoaded can be fired from here while requestSolutionIsLoaded is only subscribed to,
    // so this side can answer but not ask.
    val solutionIsLoaded: IAsyncSignal<Unit> get() = _solutionIsLoaded
    val requestSolutionIsLoaded: IAsyncSource<Unit> get() = _requestSolutionIsLoaded
    val systemDisabled: IAsyncSource<NCrunchSystemDisabledEvent> get() = _systemDisabled
    val editorFileNameRenamed: IAsyncSignal<FileRenamedEvent> get() = _editorFileNameRenamed
    val editorOpened: IAsyncSignal<EditorOpenedEvent> get() = _editorOpened
    val editorLineHeightChanged: IAsyncSignal<EditorLineHeightChangedEvent> get() = _editorLineHeightChanged
    val editorClosed: IAsyncSignal<String> get() = _editorClosed
    val documentChanged: IAsyncSignal<DocumentChangedEvent> get() = _documentChanged
    val jumpToDocument: IAsyncSource<JumpToDocumentLineEvent> get() = _jumpToDocument
    val sendMouseEvent: IAsyncSignal<MarkerMouseEvent> get() = _sendMouseEvent
    val sendMouseLeaveEvent: IAsyncSignal<MarkerMouseLeaveEvent> get() = _sendMouseLeaveEvent
    val caretChanged: IAsyncSignal<EditorCaretChange> get() = _caretChanged
    val editorIsBackground: IAsyncSignal<UUID> get() = _editorIsBackground
    val editorIsForeground: IAsyncSignal<UUID> get() = _editorIsForeground
    // The same split applies to editor information: the UUID request is listen-only here, and the
    // EditorInformationProvided payload below is fireable.
    val requestEditorInformation: IAsyncSource<UUID> get() = _requestEditorInformation
    val sendEditorInformation: IAsyncSignal<EditorInformationProvided> get() = _sendEditorInformation
    val closeRdiOverlay: IAsyncSource<UUID> get() = _closeRdiOverlay
    val openRdiOverlay: IAsyncSource<UUID> get() = _openRdiOverlay
    val sendRdiMouseEvent: IAsyncSignal<RdiMouseEvent> get() = _sendRdiMouseEvent
    val sendRdiMouseLeaveEvent: IAsyncSignal<RdiMouseLeaveEvent> get() = _sendRdiMouseLeaveEvent
    val requestRiderTheme: IAsyncSource<Unit> get() = _requestRiderTheme
    val updateRiderThemeInfo: IAsyncSignal<RiderThemeInfo> get() = _updateRiderThemeInfo
    val toolWindowOpened: IAsyncSignal<String> get() = _toolWindowOpened
    val toolWindowVisibilityChanged: IAsyncSignal<ToolWindowVisibilityChange> get() = _toolWindowVisibilityChanged
    val bindToolWindow: IAsyncSource<BindToolWindow> get() = _bindToolWindow
    val showToolWindow: IAsyncSource<String> get() = _showToolWindow
    val toolWindowFocusChangeFromRider: IAsyncSignal<ToolWindowFocus> get() = _toolWindowFocusChangeFromRider
    val toolWindowFocussedFromNCrunch: IAsyncSource<String> get() = _toolWindowFocussedFromNCrunch
    // scalingChangedForToolWindow is fireable but not async. Unlike the neighbouring tool window
    // signals, it keeps the framework's default threading check when fired.
    val scalingChangedForToolWindow: ISignal<ToolWindowScalingChanged> get() = _scalingChangedForToolWindow
    val menuClicked: IAsyncSignal<MenuItemId> get() = _menuClicked
    val getMenuStatus: IAsyncSource<MenuStatus> get() = _getMenuStatus
    val getMenuText: IAsyncSource<MenuText> get() = _getMenuText
    val requestMenuStatus: IAsyncSignal<Int> get() = _requestMenuStatus
    // sendMainWindowHandle carries a raw Long through FrameworkMarshallers.Long; the model gives
    // the number no meaning and only transports it.
    val sendMainWindowHandle: IAsyncSignal<Long> get() = _sendMainWindowHandle
    val requestStatusIconWindow: IAsyncSignal<WindowLocation> get() = _requestStatusIconWindow
    val hideStatusIconWindow: IAsyncSignal<Unit> get() = _hideStatusIconWindow
    val openStatusIconMemoryMap: IAsyncSource<UUID> get() = _openStatusIconMemoryMap
    val bindingStatusIcon: IAsyncSignal<Unit> get() = _bindingStatusIcon
    val sendStatusIconHeight: IAsyncSignal<Int> get() = _sendStatusIconHeight
    
    // Public constructor used to create the model. It builds each signal with the marshaller for
    // its payload, either a built-in FrameworkMarshallers entry or the companion of the payload
    // class. The signals are passed in exactly the order of the primary constructor's parameters.
    // Adding a signal means adding it at the same position here and in deepClone, and adding its
    // getter, async flag if needed, child registration and print line.
    constructor(
    ) : this(
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<CornerPopup>(CornerPopup),
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<BreakPoint>(BreakPoint),
        RdSignal<ProcessId>(ProcessId),
        RdSignal<ProcessId>(ProcessId),
        RdSignal<ProcessId>(ProcessId),
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<IntelliJGlobalError>(IntelliJGlobalError),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdSignal<NCrunchSystemDisabledEvent>(NCrunchSystemDisabledEvent),
        RdSignal<FileRenamedEvent>(FileRenamedEvent),
        RdSignal<EditorOpenedEvent>(EditorOpenedEvent),
        RdSignal<EditorLineHeightChangedEvent>(EditorLineHeightChangedEvent),
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<DocumentChangedEvent>(DocumentChangedEvent),
        RdSignal<JumpToDocumentLineEvent>(JumpToDocumentLineEvent),
        RdSignal<MarkerMouseEvent>(MarkerMouseEvent),
        RdSignal<MarkerMouseLeaveEvent>(MarkerMouseLeaveEvent),
        RdSignal<EditorCaretChange>(EditorCaretChange),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<EditorInformationProvided>(EditorInformationProvided),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<RdiMouseEvent>(RdiMouseEvent),
        RdSignal<RdiMouseLeaveEvent>(RdiMouseLeaveEvent),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdSignal<RiderThemeInfo>(RiderThemeInfo),
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<ToolWindowVisibilityChange>(ToolWindowVisibilityChange),
        RdSignal<BindToolWindow>(BindToolWindow),
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<ToolWindowFocus>(ToolWindowFocus),
        RdSignal<String>(FrameworkMarshallers.String),
        RdSignal<ToolWindowScalingChanged>(ToolWindowScalingChanged),
        RdSignal<MenuItemId>(MenuItemId),
        RdSignal<MenuStatus>(MenuStatus),
        RdSignal<MenuText>(MenuText),
        RdSignal<Int>(FrameworkMarshallers.Int),
        RdSignal<Long>(FrameworkMarshallers.Long),
        RdSignal<WindowLocation>(WindowLocation),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdSignal<UUID>(FrameworkMarshallers.Guid),
        RdSignal<Unit>(FrameworkMarshallers.Void),
        RdSignal<Int>(FrameworkMarshallers.Int),
    )
    
    
    //initializer
    init {
        // Marks forty-five of the fifty signals async, which in the rd framework lets them be
        // fired and advised off the protocol's own thread without failing its threading check.
        // Kotlin runs init blocks in declaration order, so every flag is set before the signals
        // are added as children in the next block. The five signals left out are the ones whose
        // getters use the non-async ISource or ISignal.
        _logUnified.async = true
        _hideCornerPopup.async = true
        _cornerPopupCallBack.async = true
        _showCornerPopup.async = true
        _nCrunchVersion.async = true
        // updateGlobalErrors and errorEvent are async even though both are listen-only on this
        // side, because the flag concerns threading, not direction.
        _updateGlobalErrors.async = true
        _errorEvent.async = true
        _solutionIsLoaded.async = true
        _requestSolutionIsLoaded.async = true
        _systemDisabled.async = true
        _editorFileNameRenamed.async = true
        _editorOpened.async = true
        _editorLineHeightChanged.async = true
        _editorClosed.async = true
        _documentChanged.async = true
        _jumpToDocument.async = true
        _sendMouseEvent.async = true
        _sendMouseLeaveEvent.async = true
        _caretChanged.async = true
        _editorIsBackground.async = true
        _editorIsForeground.async = true
        _requestEditorInformation.async = true
        _sendEditorInformation.async = true
        _closeRdiOverlay.async = true
        _openRdiOverlay.async = true
        _sendRdiMouseEvent.async = true
        _sendRdiMouseLeaveEvent.async = true
        _requestRiderTheme.async = true
        _updateRiderThemeInfo.async = true
        _toolWindowOpened.async = true
        _toolWindowVisibilityChanged.async = true
        _bindToolWindow.async = true
        _showToolWindow.async = true
        _toolWindowFocusChangeFromRider.async = true
        _toolWindowFocussedFromNCrunch.async = true
        _menuClicked.async = true
        _getMenuStatus.async = true
        _getMenuText.async = true
        _requestMenuStatus.async = true
        _sendMainWindowHandle.async = true
        _requestStatusIconWindow.async = true
        _hideStatusIconWindow.async = true
        _openStatusIconMemoryMap.async = true
        _bindingStatusIcon.async = true
        _sendStatusIconHeight.async = true
    }
    
    // Registers each signal as a named child, so the framework binds it whenever this extension
    // binds. The string name is used to derive that child's identity, so it must match the name
    // the other side uses. Renaming only the Kotlin property is harmless, but changing only the
    // string detaches that signal from its counterpart.
    init {
        // Each name equals its public property name, which keeps registration, getters and print
        // output easy to cross-check.
        bindableChildren.add("logUnified" to _logUnified)
        bindableChildren.add("hideCornerPopup" to _hideCornerPopup)
        bindableChildren.add("cornerPopupCallBack" to _cornerPopupCallBack)
        bindableChildren.add("showCornerPopup" to _showCornerPopup)
        bindableChildren.add("nCrunchVersion" to _nCrunchVersion)
        // The five non-async signals, starting with setBreakPoint, are registered like the rest,
        // so the async flag has no bearing on whether a signal is bound.
        bindableChildren.add("setBreakPoint" to _setBreakPoint)
        bindableChildren.add("attachToProcess" to _attachToProcess)
        bindableChildren.add("detachFromProcess" to _detachFromProcess)
        bindableChildren.add("debuggerAttached" to _debuggerAttached)
        bindableChildren.add("updateGlobalErrors" to _updateGlobalErrors)
        bindableChildren.add("errorEvent" to _errorEvent)
        bindableChildren.add("solutionIsLoaded" to _solutionIsLoaded)
        bindableChildren.add("requestSolutionIsLoaded" to _requestSolutionIsLoaded)
        bindableChildren.add("systemDisabled" to _systemDisabled)
        bindableChildren.add("editorFileNameRenamed" to _editorFileNameRenamed)
        bindableChildren.add("editorOpened" to _editorOpened)
        bindableChildren.add("editorLineHeightChanged" to _editorLineHeightChanged)
        bindableChildren.add("editorClosed" to _editorClosed)
        bindableChildren.add("documentChanged" to _documentChanged)
        bindableChildren.add("jumpToDocument" to _jumpToDocument)
        bindableChildren.add("sendMouseEvent" to _sendMouseEvent)
        bindableChildren.add("sendMouseLeaveEvent" to _sendMouseLeaveEvent)
        bindableChildren.add("caretChanged" to _caretChanged)
        bindableChildren.add("editorIsBackground" to _editorIsBackground)
        bindableChildren.add("editorIsForeground" to _editorIsForeground)
        bindableChildren.add("requestEditorInformation" to _requestEditorInformation)
        bindableChildren.add("sendEditorInformation" to _sendEditorInformation)
        bindableChildren.add("closeRdiOverlay" to _closeRdiOverlay)
        bindableChildren.add("openRdiOverlay" to _openRdiOverlay)
        bindableChildren.add("sendRdiMouseEvent" to _sendRdiMouseEvent)
        bindableChildren.add("sendRdiMouseLeaveEvent" to _sendRdiMouseLeaveEvent)
        bindableChildren.add("requestRiderTheme" to _requestRiderTheme)
        bindableChildren.add("updateRiderThemeInfo" to _updateRiderThemeInfo)
        bindableChildren.add("toolWindowOpened" to _toolWindowOpened)
        bindableChildren.add("toolWindowVisibilityChanged" to _toolWindowVisibilityChanged)
        bindableChildren.add("bindToolWindow" to _bindToolWindow)
        bindableChildren.add("showToolWindow" to _showToolWindow)
        bindableChildren.add("toolWindowFocusChangeFromRider" to _toolWindowFocusChangeFromRider)
        bindableChildren.add("toolWindowFocussedFromNCrunch" to _toolWindowFocussedFromNCrunch)
        // scalingChangedForToolWindow is registered in its constructor position, between the tool
        // window focus signals and the menu signals, even though it is not async.
        bindableChildren.add("scalingChangedForToolWindow" to _scalingChangedForToolWindow)
        bindableChildren.add("menuClicked" to _menuClicked)
        bindableChildren.add("getMenuStatus" to _getMenuStatus)
        bindableChildren.add("getMenuText" to _getMenuText)
        bindableChildren.add("requestMenuStatus" to _requestMenuStatus)
        bindableChildren.add("sendMainWindowHandle" to _sendMainWindowHandle)
        bindableChildren.add("requestStatusIconWindow" to _requestStatusIconWindow)
        bindableChildren.add("hideStatusIconWindow" to _hideStatusIconWindow)
        bindableChildren.add("openStatusIconMemoryMap" to _openStatusIconMemoryMap)
        bindableChildren.add("bindingStatusIcon" to _bindingStatusIcon)
        bindableChildren.add("sendStatusIconHeight" to _sendStatusIconHeight)
    }
    
    // Writes a readable dump of the model for diagnostics: a header, then one indented line per
    // signal in constructor order, each delegating to that signal's own print. Inside indent, the
    // bare print and println calls resolve to the printer as the lambda's receiver, so each field
    // line is indented one level. The output starts with "NCrunchForRiderModel (", continues with
    // lines such as "logUnified = ...", and ends with ")".
    override fun print(printer: PrettyPrinter)  {
        printer.println("NCrunchForRiderModel (")
        printer.indent {
            print("logUnified = "); _logUnified.print(printer); println()
            print("hideCornerPopup = "); _hideCornerPopup.print(printer); println()
            print("cornerPopupCallBack = "); _cornerPopupCallBack.print(printer); println()
            print("showCornerPopup = "); _showCornerPopup.print(printer); println()
            print("nCrunchVersion = "); _nCrunchVersion.print(printer); println()
            print("setBreakPoint = "); _setBreakPoint.print(printer); println()
            print("attachToProcess = "); _attachToProcess.print(printer); println()
            print("detachFromProcess = "); _detachFromProcess.print(printer); println()
            print("debuggerAttached = "); _debuggerAttached.print(printer); println()
            print("updateGlobalErrors = "); _updateGlobalErrors.print(printer); println()
            print("errorEvent = "); _errorEvent.print(printer); println()
            print("solutionIsLoaded = "); _solutionIsLoaded.print(printer); println()
            print("requestSolutionIsLoaded = "); _requestSolutionIsLoaded.print(printer); println()
            print("systemDisabled = "); _systemDisabled.print(printer); println()
            print("editorFileNameRenamed = "); _editorFileNameRenamed.print(printer); println()
            print("editorOpened = "); _editorOpened.print(printer); println()
            print("editorLineHeightChanged = "); _editorLineHeightChanged.print(printer); println()
            print("editorClosed = "); _editorClosed.print(printer); println()
            print("documentChanged = "); _documentChanged.print(printer); println()
            print("jumpToDocument = "); _jumpToDocument.print(printer); println()
            print("sendMouseEvent = "); _sendMouseEvent.print(printer); println()
            print("sendMouseLeaveEvent = "); _sendMouseLeaveEvent.print(printer); println()
            print("caretChanged = "); _caretChanged.print(printer); println()
            print("editorIsBackground = "); _editorIsBackground.print(printer); println()
            print("editorIsForeground = "); _editorIsForeground.print(printer); println()
            print("requestEditorInformation = "); _requestEditorInformation.print(printer); println()
            print("sendEditorInformation = "); _sendEditorInformation.print(printer); println()
            print("closeRdiOverlay = "); _closeRdiOverlay.print(printer); println()
            print("openRdiOverlay = "); _openRdiOverlay.print(printer); println()
            print("sendRdiMouseEvent = "); _sendRdiMouseEvent.print(printer); println()
            print("sendRdiMouseLeaveEvent = "); _sendRdiMouseLeaveEvent.print(printer); println()
            print("requestRiderTheme = "); _requestRiderTheme.print(printer); println()
            print("updateRiderThemeInfo = "); _updateRiderThemeInfo.print(printer); println()
            print("toolWindowOpened = "); _toolWindowOpened.print(printer); println()
            print("toolWindowVisibilityChanged = "); _toolWindowVisibilityChanged.print(printer); println()
            print("bindToolWindow = "); _bindToolWindow.print(printer); println()
            print("showToolWindow = "); _showToolWindow.print(printer); println()
            print("toolWindowFocusChangeFromRider = "); _toolWindowFocusChangeFromRider.print(printer); println()
            print("toolWindowFocussedFromNCrunch = "); _toolWindowFocussedFromNCrunch.print(printer); println()
            print("scalingChangedForToolWindow = "); _scalingChangedForToolWindow.print(printer); println()
            print("menuClicked = "); _menuClicked.print(printer); println()
            print("getMenuStatus = "); _getMenuStatus.print(printer); println()
            print("getMenuText = "); _getMenuText.print(printer); println()
            print("requestMenuStatus = "); _requestMenuStatus.print(printer); println()
            print("sendMainWindowHandle = "); _sendMainWindowHandle.print(printer); println()
            print("requestStatusIconWindow = "); _requestStatusIconWindow.print(printer); println()
            print("hideStatusIconWindow = "); _hideStatusIconWindow.print(printer); println()
            print("openStatusIconMemoryMap = "); _openStatusIconMemoryMap.print(printer); println()
            print("bindingStatusIcon = "); _bindingStatusIcon.print(printer); println()
            print("sendStatusIconHeight = "); _sendStatusIconHeight.print(printer); println()
        }
        // The closing parenthesis is printed without a newline, leaving it to the caller to decide
        // what follows the dump.
        printer.print(")")
    }
    // Builds a new model through the private constructor from deep clones of every signal, in the
    // same positional order as the parameters. Every constructor runs both init blocks, so the
    // copy sets its own async flags and registers its own bindable children instead of sharing
    // them with this instance.
    override fun deepClone(): NCrunchForRiderModel   {
        // As in the public constructor, adjacent arguments often share a type, such as the UUID or
        // Unit signals. A misordered line here still compiles and silently swaps two signals in
        // the clone.
        return NCrunchForRiderModel(
            _logUnified.deepClonePolymorphic(),
            _hideCornerPopup.deepClonePolymorphic(),
            _cornerPopupCallBack.deepClonePolymorphic(),
            _showCornerPopup.deepClonePolymorphic(),
            _nCrunchVersion.deepClonePolymorphic(),
            _setBreakPoint.deepClonePolymorphic(),
            _attachToProcess.deepClonePolymorphic(),
            _detachFromProcess.deepClonePolymorphic(),
            _debuggerAttached.deepClonePolymorphic(),
            _updateGlobalErrors.deepClonePolymorphic(),
            _errorEvent.deepClonePolymorphic(),
            _solutionIsLoaded.deepClonePolymorphic(),
            _requestSolutionIsLoaded.deepClonePolymorphic(),
            _systemDisabled.deepClonePolymorphic(),
            _editorFileNameRenamed.deepClonePolymorphic(),
            _editorOpened.deepClonePolymorphic(),
            _editorLineHeightChanged.deepClonePolymorphic(),
            _editorClosed.deepClonePolymorphic(),
            _documentChanged.deepClonePolymorphic(),
            _jumpToDocument.deepClonePolymorphic(),
            _sendMouseEvent.deepClonePolymorphic(),
            _sendMouseLeaveEvent.deepClonePolymorphic(),
            _caretChanged.deepClonePolymorphic(),
            _editorIsBackground.deepClonePolymorphic(),
            _editorIsForeground.deepClonePolymorphic(),
            _requestEditorInformation.deepClonePolymorphic(),
            _sendEditorInformation.deepClonePolymorphic(),
            _closeRdiOverlay.deepClonePolymorphic(),
            _openRdiOverlay.deepClonePolymorphic(),
            _sendRdiMouseEvent.deepClonePolymorphic(),
            _sendRdiMouseLeaveEvent.deepClonePolymorphic(),
            _requestRiderTheme.deepClonePolymorphic(),
            _updateRiderThemeInfo.deepClonePolymorphic(),
            _toolWindowOpened.deepClonePolymorphic(),
            _toolWindowVisibilityChanged.deepClonePolymorphic(),
            _bindToolWindow.deepClonePolymorphic(),
            _showToolWindow.deepClonePolymorphic(),
            _toolWindowFocusChangeFromRider.deepClonePolymorphic(),
            _toolWindowFocussedFromNCrunch.deepClonePolymorphic(),
            _scalingChangedForToolWindow.deepClonePolymorphic(),
            _menuClicked.deepClonePolymorphic(),
            _getMenuStatus.deepClonePolymorphic(),
            _getMenuText.deepClonePolymorphic(),
            _requestMenuStatus.deepClonePolymorphic(),
            _sendMainWindowHandle.deepClonePolymorphic(),
            _requestStatusIconWindow.deepClonePolymorphic(),
            _hideStatusIconWindow.deepClonePolymorphic(),
            _openStatusIconMemoryMap.deepClonePolymorphic(),
            _bindingStatusIcon.deepClonePolymorphic(),
            _sendStatusIconHeight.deepClonePolymorphic(),
            )
    }
}
