// Stand-in for the host IDE itself: a short launcher that opens a solution folder, serves the rd
// protocol on a loopback port with Solution bound on it, loads META-INF/plugin.xml and does the
// host's part with what it registers, shows one window, and reads typed commands for what a user
// does in the IDE.
package launcher

import com.intellij.ide.IdeEventQueue
import com.intellij.ide.ui.LafManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import com.intellij.xdebugger.XDebuggerManager
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.riderSolutionLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.w3c.dom.Element
import standin.SolutionProtocol
import standin.SwingScheduler
import standin.readCommands
import java.awt.BorderLayout
import java.awt.Dimension
import java.nio.file.Path
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenuBar
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JToggleButton
import javax.swing.JToolBar
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory

class LauncherProject(override val name: String, solution: Solution) : Project {
    override val messageBus = MessageBus()
    private val services = ServiceContainer(this, this)

    init {
        services.register(Solution::class.java, solution)
    }

    override val isDisposed: Boolean get() = Disposer.isDisposed(this)

    override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

    override fun dispose() {}

    override fun toString() = "Project '$name'"
}

class HostLauncher private constructor(val solutionFolder: Path, requestedPort: Int) {
    private val logger = Logger.getInstance(HostLauncher::class.java)
    private val lifetime = LifetimeDefinition()
    private val applicationPart = Disposer.newDisposable("launcher")
    val port: Int
    val project: LauncherProject
    val solution: Solution
    lateinit var frame: JFrame
        private set
    lateinit var statusBar: StatusBar
        private set
    private val notificationsPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    init {
        IdeEventQueue.getInstance()
        val (boundSolution, boundPort) = SolutionProtocol.serve(lifetime, SwingScheduler, requestedPort)
        solution = boundSolution
        port = boundPort
        project = LauncherProject(solutionFolder.fileName?.toString() ?: solutionFolder.toString(), solution)
        ProjectManager.getInstance().projectOpened(project)
    }

    /**
     * Only four extension tags are acted on: postStartupActivity, notificationGroup, toolWindow
     * and statusBarWidgetFactory. Any other tag is skipped without a message, whereas the IntelliJ
     * platform loads every extension a descriptor declares.
     */
    private fun loadPlugin(): List<String> {
        val descriptor = javaClass.classLoader.getResourceAsStream("META-INF/plugin.xml")!!.use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement
        }
        val startupActivities = mutableListOf<String>()
        for (extensions in descriptor.children("extensions")) {
            for (extension in extensions.children()) {
                when (extension.tagName) {
                    "postStartupActivity" -> startupActivities.add(extension.getAttribute("implementation"))
                    "notificationGroup" -> NotificationGroupManager.getInstance().registerGroup(extension.getAttribute("id"))
                    "toolWindow" -> ToolWindowManager.getInstance(project)
                        .registerToolWindow(extension.getAttribute("id"), create(extension.getAttribute("factoryClass")) as ToolWindowFactory)
                    "statusBarWidgetFactory" -> widgetFactories.add(create(extension.getAttribute("implementation")) as StatusBarWidgetFactory)
                }
            }
        }
        // Listeners are built at load time and only through their no-argument constructor. The
        // IntelliJ platform creates them when a message is first published, and a project listener
        // there may take the Project in its constructor.
        descriptor.children("applicationListeners").flatMap { it.children("listener") }.forEach {
            subscribe(ApplicationManager.getApplication().messageBus.connect(applicationPart), it)
        }
        descriptor.children("projectListeners").flatMap { it.children("listener") }.forEach {
            subscribe(project.messageBus.connect(project), it)
        }
        descriptor.children("actions").flatMap { it.children() }.forEach { registerAction(it) }
        return startupActivities
    }

    private val widgetFactories = mutableListOf<StatusBarWidgetFactory>()
    private val mainMenuGroups = mutableListOf<ActionGroup>()

    @Suppress("UNCHECKED_CAST")
    private fun subscribe(connection: com.intellij.util.messages.MessageBusConnection, listener: Element) {
        val topic = Topic(Class.forName(listener.getAttribute("topic")) as Class<Any>)
        connection.subscribe(topic, create(listener.getAttribute("class")))
    }

    /**
     * Of add-to-group, only group-id MainMenu on a group is honoured, and no anchor is read, so an
     * action added to any other group is registered but placed nowhere. Separator elements give
     * null and are dropped. The IntelliJ platform honours both.
     */
    private fun registerAction(element: Element): AnAction? {
        val action = when (element.tagName) {
            "action" -> create(element.getAttribute("class")) as AnAction
            "group" -> {
                val group = if (element.hasAttribute("class")) create(element.getAttribute("class")) as DefaultActionGroup else DefaultActionGroup()
                group.isPopup = element.getAttribute("popup") == "true"
                element.children().forEach { child -> registerAction(child)?.let { group.add(it) } }
                if (element.children("add-to-group").any { it.getAttribute("group-id") == "MainMenu" }) mainMenuGroups.add(group)
                group
            }
            "reference" -> return ActionManager.getInstance().getAction(element.getAttribute("ref"))
            else -> return null
        }
        if (element.hasAttribute("text")) action.templatePresentation.text = element.getAttribute("text")
        ActionManager.getInstance().registerAction(element.getAttribute("id"), action)
        return action
    }

    private fun create(className: String): Any = Class.forName(className).getDeclaredConstructor().newInstance()

    private fun Element.children(tag: String? = null): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun showWindow() {
        frame = JFrame(project.name)
        // Closing the window does nothing here; the launcher closes only through close(), after
        // readCommands returns in main, whereas closing an IntelliJ project frame closes the
        // project.
        frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
        frame.jMenuBar = JMenuBar().apply { mainMenuGroups.forEach { add(ActionManager.getInstance().createMenu(it)) } }

        val toolWindowManager = ToolWindowManager.getInstance(project)
        val stripe = JToolBar(JToolBar.VERTICAL).apply { isFloatable = false }
        val stripeButtons = toolWindowManager.toolWindowIds.associateWith { id ->
            JToggleButton(id).apply {
                addActionListener {
                    val toolWindow = toolWindowManager.getToolWindow(id)!!
                    if (toolWindow.isVisible) toolWindow.hide() else toolWindow.show()
                }
                stripe.add(this)
            }
        }
        project.messageBus.connect(project).subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun stateChanged(toolWindowManager: ToolWindowManager) =
                stripeButtons.forEach { (id, button) -> button.isSelected = toolWindowManager.getToolWindow(id)!!.isVisible }
        })

        val editorArea = FileEditorManager.getInstance(project).tabs
        val center = JSplitPane(JSplitPane.VERTICAL_SPLIT, editorArea, toolWindowManager.dockArea).apply { resizeWeight = 0.6 }

        statusBar = StatusBar(project)
        // Every factory gets a widget at once, with no isAvailable check, unlike the IntelliJ
        // platform, which asks each factory first.
        widgetFactories.forEach { statusBar.addWidget(it.createWidget(project), project) }
        val debugger = XDebuggerManager.getInstance(project)
        debugger.sessionListeners.add {
            SwingUtilities.invokeLater { statusBar.info.text = debugger.currentSession?.let { "Debugging ${it.sessionName}" } ?: " " }
        }
        ApplicationManager.getApplication().messageBus.connect(applicationPart).subscribe(Notifications.TOPIC, object : Notifications {
            override fun notify(notification: Notification) = SwingUtilities.invokeLater { addNotification(notification) }
        })

        val south = JPanel(BorderLayout()).apply {
            add(notificationsPanel, BorderLayout.CENTER)
            add(statusBar, BorderLayout.SOUTH)
        }
        frame.contentPane.add(stripe, BorderLayout.WEST)
        frame.contentPane.add(center, BorderLayout.CENTER)
        frame.contentPane.add(south, BorderLayout.SOUTH)
        frame.size = Dimension(1100, 750)
        frame.isVisible = true
    }

    private fun addNotification(notification: Notification) {
        val row = JPanel(BorderLayout())
        row.add(JLabel("<html><b>[${notification.type}] ${notification.title}</b><br>${notification.content}</html>"), BorderLayout.CENTER)
        row.add(JButton("Dismiss").apply {
            addActionListener {
                notificationsPanel.remove(row)
                notificationsPanel.revalidate()
                notificationsPanel.repaint()
            }
        }, BorderLayout.EAST)
        notificationsPanel.add(row)
        notificationsPanel.revalidate()
    }

    /** The texts of the notifications the window shows now. */
    val shownNotifications: List<String>
        get() = notificationsPanel.components.map { ((it as JPanel).getComponent(0) as JLabel).text }

    private fun start() {
        val startupActivities = loadPlugin()
        SwingUtilities.invokeAndWait { showWindow() }
        logger.info("Solution ${project.name} opened from $solutionFolder; rd protocol on 127.0.0.1:$port")
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
        Disposer.register(project) { scope.cancel() }
        // Startup activities run on the Swing event thread here, each in its own coroutine under a
        // supervisor job, so one failure leaves the rest running; the IntelliJ platform runs
        // ProjectActivity off the event thread.
        startupActivities.forEach { className ->
            scope.launch {
                try {
                    (create(className) as ProjectActivity).execute(project)
                } catch (e: Exception) {
                    logger.error("Startup activity $className failed: $e", e.stackTraceToString())
                }
            }
        }
        SwingUtilities.invokeLater { solution.riderSolutionLifecycle.isProjectModelReady.set(true) }
    }

    /** Runs one typed command; returns what it expected when the command is wrong. */
    fun execute(line: String): String? {
        val words = com.intellij.util.execution.ParametersListUtil.parse(line)
        when (words.firstOrNull()) {
            null -> return null
            "theme" -> when (words.getOrNull(1)) {
                "dark" -> SwingUtilities.invokeAndWait { LafManager.getInstance().setDark(true) }
                "light" -> SwingUtilities.invokeAndWait { LafManager.getInstance().setDark(false) }
                else -> return "usage: theme light|dark"
            }
            "open", "close", "select" -> {
                val file = findFile(words.getOrNull(1)) ?: return "usage: ${words[0]} <path in the solution folder>"
                val editors = FileEditorManager.getInstance(project)
                SwingUtilities.invokeAndWait { if (words[0] == "close") editors.closeFile(file) else editors.openFile(file, true) }
            }
            "rename" -> {
                val file = findFile(words.getOrNull(1))
                val newName = words.getOrNull(2)
                if (file == null || newName == null) return "usage: rename <path in the solution folder> <new name>"
                SwingUtilities.invokeAndWait { VirtualFileManager.getInstance().rename(file, newName) }
            }
            "toolwindow" -> {
                val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(words.getOrNull(1))
                    ?: return "usage: toolwindow <id> show|hide|activate|docked|floating|windowed; ids: " +
                        ToolWindowManager.getInstance(project).toolWindowIds.joinToString { "\"$it\"" }
                val change: () -> Unit = when (words.getOrNull(2)) {
                    "show" -> toolWindow::show
                    "hide" -> toolWindow::hide
                    "activate" -> { -> toolWindow.activate(null) }
                    "docked" -> { -> toolWindow.setType(ToolWindowType.DOCKED, null) }
                    "floating" -> { -> toolWindow.setType(ToolWindowType.FLOATING, null) }
                    "windowed" -> { -> toolWindow.setType(ToolWindowType.WINDOWED, null) }
                    else -> return "usage: toolwindow <id> show|hide|activate|docked|floating|windowed"
                }
                SwingUtilities.invokeAndWait(change)
            }
            else -> return "unknown command '${words[0]}'; commands:\n$usage"
        }
        return null
    }

    private fun findFile(path: String?) = path?.let { VirtualFileManager.getInstance().findFileByNioPath(solutionFolder.resolve(it)) }

    /** Closes the project: its services are disposed and its lifetime ends; then the protocol closes. */
    fun close() {
        SwingUtilities.invokeAndWait {
            Disposer.dispose(project)
            Disposer.dispose(applicationPart)
            ProjectManager.getInstance().projectClosed(project)
            frame.dispose()
        }
        lifetime.terminate()
    }

    companion object {
        val usage = """
            |  theme light|dark
            |  open|select|close <path in the solution folder>
            |  rename <path in the solution folder> <new name>
            |  toolwindow <id> show|hide|activate|docked|floating|windowed
            |  quit
        """.trimMargin()

        fun open(solutionFolder: Path, port: Int = SolutionProtocol.configuredPort()): HostLauncher =
            HostLauncher(solutionFolder.toAbsolutePath().normalize(), port).also { it.start() }
    }
}

fun main(args: Array<String>) {
    val launcher = HostLauncher.open(Path.of(args.getOrElse(0) { "." }))
    println("Host launcher: solution '${launcher.project.name}', rd protocol on 127.0.0.1:${launcher.port}. Commands:\n${HostLauncher.usage}")
    readCommands(launcher::execute)
    launcher.close()
    System.exit(0)
}
