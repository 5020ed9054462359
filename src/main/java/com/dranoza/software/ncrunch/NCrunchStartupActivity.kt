/*
 * Runs once per opened project to connect the IDE to the NCrunch model on the solution. It starts
 * freeze diagnostics, registers a file listener, creates an ErrorService and sends the current
 * theme. It then subscribes to model signals for theme requests, solution-loaded requests, version
 * reports and tool-window requests. Each subscription is bound to the project's lifetime, so it
 * stops when the project closes. Startup ends by obtaining the EditorIntegrationService.
 */
package com.dranoza.software.ncrunch

import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.diagnostics.RiderFreezeDiagnostics
import com.dranoza.software.ncrunch.editor.EditorIntegrationService
import com.dranoza.software.ncrunch.files.FileRenameEventListener
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel

  class NCrunchStartupActivity : ProjectActivity {

  private val logger = Logger.getInstance(NCrunchStartupActivity::class.java)

  /**
   * Keeps only the text after the last space of the full version string, and returns the whole
   * string if it has no space.
   */
  private fun getRiderVersion() = ApplicationInfo.getInstance().fullVersion.substringAfterLast(' ')

  override suspend fun execute(project: Project) {

    logger.info("NCrunch is starting up, version: ${getPluginVersion()}, Rider version: ${getRiderVersion()}")

    RiderFreezeDiagnostics.start(project)

    val fileRenameEventListener = FileRenameEventListener(project)
    // Passing the project as the disposable removes the listener when the project is disposed.
    VirtualFileManager.getInstance().addAsyncFileListener(fileRenameEventListener, project)

    // The instance is not stored here, so any effect comes from its constructor.
    ErrorService(project)

    logger.info("Project opened sending theme to NCrunch")

    NCrunchLookAndFeelListener.sendRiderThemeToNCrunch(project)

    project.solution.nCrunchForRiderModel.requestRiderTheme.advise(project.lifetime) {
      logger.info("Theme requested sending theme to NCrunch")
      NCrunchLookAndFeelListener.sendRiderThemeToNCrunch(project)
    }

    project.solution.nCrunchForRiderModel.requestSolutionIsLoaded.advise(project.lifetime) {
      checkIfSolutionIsLoadedAndNotifyNCrunchWhenItIs(project)
    }

    project.solution.nCrunchForRiderModel.nCrunchVersion.advise(project.lifetime) { version ->
      val pluginVersion = getPluginVersion()
      // Any difference triggers the notification, and the log line below runs either way.
      if (pluginVersion != version) {
        ErrorService.notifyUserOfError(
          "NCrunch deployment is not correct",
          "NCrunch .net binary version: $version Rider/IntelliJ plugin version: $pluginVersion. Please reinstall the plugin.",
          project)
      }
      logger.info("NCrunch .net binary version: $version Rider/IntelliJ plugin version: $pluginVersion.")
    }

    logger.info("Checking if solution is loaded and notifying NCrunch when it is.")
    // Checked once right away as well, so a solution that is already loaded is reported without
    // waiting for a request.
    checkIfSolutionIsLoadedAndNotifyNCrunchWhenItIs(project)

    // Activates the tool window if it is already visible, otherwise shows it
    fun showToolWindow(toolwindowName: String) {
      // Does nothing when no tool window with that name is registered.
      ToolWindowManager.getInstance(project).getToolWindow(toolwindowName)?.apply {
        if (isVisible) {
          activate(null)
        } else {
          show()
        }
      }
    }

    project.solution.nCrunchForRiderModel.showToolWindow.advise(project.lifetime, ::showToolWindow)

    logger.info("Initialising editor integration service")
    // Getting the service creates it if needed, and the returned instance is unused.
    project.service<EditorIntegrationService>()

    logger.info("NCrunch startup is complete")

  }

  private fun checkIfSolutionIsLoadedAndNotifyNCrunchWhenItIs(project: Project) {
    ApplicationManager.getApplication().invokeLater {
      // A false value keeps listening. The first true fires solutionIsLoaded and returns true,
      // which ends this adviseUntil subscription.
      project.solution.riderSolutionLifecycle.isProjectModelReady.adviseUntil(project.lifetime) {
        if (!it) return@adviseUntil false

        logger.info("Solution is loaded, notifying NCrunch")

        project.solution.nCrunchForRiderModel.solutionIsLoaded.fire()
        return@adviseUntil true
      }
    }
  }

  // Reads the plugin version bundled as a resource
  private fun getPluginVersion(): String =
    NCrunchStartupActivity::class.java.getResourceAsStream("plugin-version.txt")
      ?.bufferedReader()
      ?.use { it.readText().trim() }
      ?.ifEmpty { null }
      ?: throw IllegalArgumentException("NCrunch plugin version resource is missing or empty")
}
