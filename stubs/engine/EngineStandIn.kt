// Stand-in for the NCrunch engine, the other side of the rd protocol: it connects to the host
// launcher's loopback port, binds Solution with the same model, prints one line for each signal
// the plug-in fires, and fires what it is told by typed commands. It answers requestMenuStatus
// from a menu table, as the engine does.
package engine

import com.dranoza.software.ncrunch.model.BindToolWindow
import com.dranoza.software.ncrunch.model.BreakPoint
import com.dranoza.software.ncrunch.model.CornerPopup
import com.dranoza.software.ncrunch.model.CornerPopupLabelWrapper
import com.dranoza.software.ncrunch.model.IntelliJGlobalError
import com.dranoza.software.ncrunch.model.JumpToDocumentLineEvent
import com.dranoza.software.ncrunch.model.MenuStatus
import com.dranoza.software.ncrunch.model.MenuText
import com.dranoza.software.ncrunch.model.NCrunchForRiderModel
import com.dranoza.software.ncrunch.model.NCrunchSystemDisabledEvent
import com.dranoza.software.ncrunch.model.ProcessId
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import com.intellij.util.execution.ParametersListUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.IAsyncSignal
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import standin.SolutionProtocol
import standin.readCommands
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class EngineStandIn(private val lifetime: Lifetime, port: Int, private val print: (String) -> Unit) {
    private val scheduler = SingleThreadScheduler(lifetime, "engine")
    private val solution = SolutionProtocol.connect(lifetime, scheduler, port)

    /** The menu table: id to (enabled, visible, checked, text). */
    private val menuTable = ConcurrentHashMap<Int, Pair<MenuStatus, MenuText>>()

    private class Command(val usage: String, val arity: Int, val fire: (List<String>) -> Unit)

    private val commands = LinkedHashMap<String, Command>()

    /** Created and advised in one scheduler task, so that nothing the plug-in sent already arrives unheard. */
    val model: NCrunchForRiderModel = SolutionProtocol.onScheduler(scheduler) { solution.nCrunchForRiderModel.also { adviseAndDefineCommands(it) } }

    private fun adviseAndDefineCommands(model: NCrunchForRiderModel) {
        with(model) {
            listen("cornerPopupCallBack", cornerPopupCallBack)
            listen("debuggerAttached", debuggerAttached)
            listen("solutionIsLoaded", solutionIsLoaded)
            listen("editorFileNameRenamed", editorFileNameRenamed)
            listen("editorOpened", editorOpened)
            listen("editorLineHeightChanged", editorLineHeightChanged)
            listen("editorClosed", editorClosed)
            listen("documentChanged", documentChanged)
            listen("sendMouseEvent", sendMouseEvent)
            listen("sendMouseLeaveEvent", sendMouseLeaveEvent)
            listen("caretChanged", caretChanged)
            listen("editorIsBackground", editorIsBackground)
            listen("editorIsForeground", editorIsForeground)
            listen("sendEditorInformation", sendEditorInformation)
            listen("sendRdiMouseEvent", sendRdiMouseEvent)
            listen("sendRdiMouseLeaveEvent", sendRdiMouseLeaveEvent)
            listen("updateRiderThemeInfo", updateRiderThemeInfo)
            listen("toolWindowOpened", toolWindowOpened)
            listen("toolWindowVisibilityChanged", toolWindowVisibilityChanged)
            listen("toolWindowFocusChangeFromRider", toolWindowFocusChangeFromRider)
            listen("scalingChangedForToolWindow", scalingChangedForToolWindow)
            listen("menuClicked", menuClicked)
            listen("requestMenuStatus", requestMenuStatus)
            listen("sendMainWindowHandle", sendMainWindowHandle)
            listen("requestStatusIconWindow", requestStatusIconWindow)
            listen("hideStatusIconWindow", hideStatusIconWindow)
            listen("bindingStatusIcon", bindingStatusIcon)
            listen("sendStatusIconHeight", sendStatusIconHeight)

            requestMenuStatus.advise(lifetime) { id ->
                val (status, text) = menuTable[id] ?: return@advise
                fire(getMenuStatus, status)
                fire(getMenuText, text)
            }

            command("logUnified", "<message>", 1) { fire(logUnified, it[0]) }
            command("hideCornerPopup", "", 0) { fire(hideCornerPopup, Unit) }
            command("showCornerPopup", "<content> <width> <height> [<label text> <isLink true|false>]...", -3) { args ->
                require((args.size - 3) % 2 == 0) { "each label needs a text and a link flag" }
                val (width, height) = args[1].toInt() to args[2].toInt()
                val labels = args.drop(3).chunked(2).map { (text, link) -> CornerPopupLabelWrapper(text, UUID.randomUUID(), bool(link)) }
                labels.forEach { print("label \"${it.text}\" globalIdentifier ${it.globalIdentifier}") }
                fire(showCornerPopup, CornerPopup(labels.toTypedArray(), args[0], width, height))
            }
            command("nCrunchVersion", "<version>", 1) { fire(nCrunchVersion, it[0]) }
            command("setBreakPoint", "<path> <line>", 2) { fire(setBreakPoint, BreakPoint(it[0], it[1].toInt())) }
            command("attachToProcess", "<pid>", 1) { fire(attachToProcess, ProcessId(it[0].toInt())) }
            command("detachFromProcess", "<pid>", 1) { fire(detachFromProcess, ProcessId(it[0].toInt())) }
            command("updateGlobalErrors", "<errors>", 1) { fire(updateGlobalErrors, it[0]) }
            command("errorEvent", "<message> <details>", 2) { fire(errorEvent, IntelliJGlobalError(it[0], it[1])) }
            command("requestSolutionIsLoaded", "", 0) { fire(requestSolutionIsLoaded, Unit) }
            command("systemDisabled", "<forcedByUser true|false>", 1) { fire(systemDisabled, NCrunchSystemDisabledEvent(bool(it[0]))) }
            command("jumpToDocument", "<path> <line> <column>", 3) { fire(jumpToDocument, JumpToDocumentLineEvent(it[0], it[1].toInt(), it[2].toInt())) }
            command("requestEditorInformation", "<editorGuid>", 1) { fire(requestEditorInformation, UUID.fromString(it[0])) }
            command("closeRdiOverlay", "<editorGuid>", 1) { fire(closeRdiOverlay, UUID.fromString(it[0])) }
            command("openRdiOverlay", "<editorGuid>", 1) { fire(openRdiOverlay, UUID.fromString(it[0])) }
            command("requestRiderTheme", "", 0) { fire(requestRiderTheme, Unit) }
            command("bindToolWindow", "<window handle> <window name>", 2) { fire(bindToolWindow, BindToolWindow(java.lang.Long.decode(it[0]), it[1])) }
            command("showToolWindow", "<window name>", 1) { fire(showToolWindow, it[0]) }
            command("toolWindowFocussedFromNCrunch", "<window name>", 1) { fire(toolWindowFocussedFromNCrunch, it[0]) }
            command("getMenuStatus", "<id> <enabled> <visible> <checked>", 4) { fire(getMenuStatus, status(it)) }
            command("getMenuText", "<id> <text>", 2) { fire(getMenuText, MenuText(it[0].toInt(), it[1])) }
            command("openStatusIconMemoryMap", "<memory map guid>", 1) { fire(openStatusIconMemoryMap, UUID.fromString(it[0])) }
            command("menu", "<id> <enabled> <visible> <checked> <text>  (sets the menu table)", 5) {
                menuTable[it[0].toInt()] = status(it) to MenuText(it[0].toInt(), it[4])
            }
        }
    }

    private fun status(args: List<String>) = MenuStatus(args[0].toInt(), bool(args[1]), bool(args[2]), bool(args[3]))

    private fun bool(text: String) = text.toBooleanStrictOrNull() ?: throw IllegalArgumentException("'$text' is not true or false")

    private fun command(name: String, usage: String, arity: Int, fire: (List<String>) -> Unit) {
        commands[name] = Command(usage, arity, fire)
    }

    private fun <T> listen(name: String, signal: ISource<T>) = signal.advise(lifetime) { value ->
        print("$name ${if (value == Unit) "" else value.printToString().replace(Regex("\\s+"), " ")}".trim())
    }

    /** Fires a signal the engine owns on the protocol's scheduler; the plug-in sees it as listen-only. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fire(signal: ISource<T>, value: T) = scheduler.queue { (signal as IAsyncSignal<T>).fire(value) }

    /** Runs one typed command; returns what it expected when the command or its arguments are wrong. */
    fun execute(line: String): String? {
        val words = ParametersListUtil.parse(line)
        if (words.isEmpty()) return null
        val command = commands[words[0]] ?: return "unknown command '${words[0]}'; commands:\n" +
            commands.entries.joinToString("\n") { "  ${it.key} ${it.value.usage}" }
        val args = words.drop(1)
        val arityOk = if (command.arity >= 0) args.size == command.arity else args.size >= -command.arity
        if (!arityOk) return "usage: ${words[0]} ${command.usage}"
        return try {
            command.fire(args)
            null
        } catch (e: IllegalArgumentException) {
            "usage: ${words[0]} ${command.usage} (${e.message})"
        }
    }

    val usage: String get() = commands.entries.joinToString("\n") { "  ${it.key} ${it.value.usage}" }
}

fun main() {
    val port = SolutionProtocol.configuredPort()
    if (port == 0) {
        System.err.println("Set the launcher's protocol port: -Dncrunch.port=PORT or NCRUNCH_PORT=PORT")
        return
    }
    val lifetime = LifetimeDefinition()
    val engine = EngineStandIn(lifetime, port) { println(it) }
    println("Engine stand-in connected to 127.0.0.1:$port. Commands:\n${engine.usage}\n  quit")
    readCommands(engine::execute)
    lifetime.terminate()
}
