/*
 * Watches for UI freezes and whole-process pauses and writes text snapshots to disk when one is
 * detected. Once per second a single daemon scheduler thread posts a heartbeat to the event
 * dispatch thread through invokeLater. If that heartbeat is still pending three seconds or more
 * later, a freeze snapshot is written. If the scheduler tick itself arrives three seconds or more
 * late, a process-pause snapshot is written instead. Both kinds of snapshot combine the same
 * material: event queue counters, the window list captured by the last heartbeat, the GC and event
 * ring buffers, a thread dump and a coroutine dump. start must run before any sampling happens,
 * and stop shuts the scheduler down.
 */
package com.dranoza.software.ncrunch.diagnostics

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.sun.management.GarbageCollectionNotificationInfo
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.management.NotificationEmitter
import javax.management.NotificationListener
import javax.management.openmbean.CompositeData

/**
 * All state lives in this process-wide object, so every project that calls start shares one
 * scheduler, and projectName holds whichever project called start last.
 */
object RiderFreezeDiagnostics {
	private val logger = Logger.getInstance(RiderFreezeDiagnostics::class.java)
	/**
	 * Primary folder for every snapshot and marker file; it is created on demand by
	 * ensureOutputRoot.
	 */
	private val outputRoot = File("C:\\Temp\\NCrunchRiderDiagnostics")
	/**
	 * Serves as the limit for both the EDT heartbeat gap and the scheduler delay. For example, a
	 * heartbeat posted at 10_000 and still pending at a 13_000 tick gives a gap of 3000, which
	 * triggers a dump.
	 */
	private const val heartbeatGapThresholdMs = 3_000L
	private const val sampleIntervalMs = 1_000L
	/**
	 * Sizes of the in-memory ring buffers; once a buffer is over its cap, the oldest entries are
	 * dropped first.
	 */
	private const val maxEvents = 800
	private const val maxGcEvents = 200

	/**
	 * Each buffer is guarded by synchronizing on the buffer itself, because it is written from GC
	 * notification threads, from callers of record and from the scheduler.
	 */
	private val events = ArrayDeque<String>()
	private val gcEvents = ArrayDeque<GcEvent>()
	private val started = AtomicBoolean(false)
	private val heartbeatPending = AtomicBoolean(false)
	/**
	 * Shared by both snapshot kinds, so only one dump of either kind is written at a time.
	 */
	private val dumpInProgress = AtomicBoolean(false)
	/**
	 * Never reset by stop, so a later start does not register the GC listener a second time.
	 */
	private val gcListenerRegistered = AtomicBoolean(false)
	/**
	 * Keeps file names unique when two dumps share the same millisecond timestamp.
	 */
	private val dumpCounter = AtomicInteger(0)
	private val timestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT)
		.withZone(ZoneId.systemDefault())
	/**
	 * Used when a primary write fails and for failure markers; this code never creates this
	 * folder.
	 */
	private val fallbackOutputRoot = File("C:\\Temp")

	@Volatile
	private var scheduler: ScheduledExecutorService? = null
	@Volatile
	private var projectName: String = ""
	@Volatile
	private var heartbeatPostedAtMs = 0L
	/**
	 * Set equal to heartbeatPostedAtMs once a freeze snapshot has been written for that heartbeat,
	 * so a single stuck heartbeat produces at most one freeze file.
	 */
	@Volatile
	private var reportedHeartbeatPostedAtMs = 0L
	/**
	 * A value of zero means there is no previous tick, so detectProcessPause skips the delay
	 * check.
	 */
	@Volatile
	private var lastSchedulerSampleAtMs = 0L
	@Volatile
	private var lastHeartbeatCompletedAtMs = System.currentTimeMillis()
	@Volatile
	private var lastDumpAtMs = 0L
	@Volatile
	private var lastWindowSnapshot = "No window snapshot captured yet."

	/**
	 * The activation marker is written on every call, even repeated ones. The rest of start runs
	 * only once until stop resets started.
	 */
	fun start(project: Project) {
		projectName = project.name
		writeActivationMarker(project)
		if (!started.compareAndSet(false, true)) return

		// A start that cannot create its folder throws unstarted, so a later start tries again.
		try { ensureOutputRoot() } catch (e: IllegalStateException) { started.set(false); throw e }
		writeStartupMarker(project)
		record("diagnostics.start", "project=${project.name}, outputRoot=${outputRoot.absolutePath}")
		installCoroutineDebugProbesIfAvailable()
		installGcNotificationsIfAvailable()
		// Seeds the tick timestamp, so the first tick measures its delay from start instead of
		// being skipped.
		lastSchedulerSampleAtMs = System.currentTimeMillis()

		// A single thread means ticks never overlap, and snapshots are written on this same
		// thread.
		val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
			Thread(runnable, "NCrunch-Rider-FreezeDiagnostics").apply {
				isDaemon = true
				priority = Thread.NORM_PRIORITY - 1
			}
		}
		scheduler = executor

		// The first tick fires one interval after start.
		executor.scheduleAtFixedRate({ sampleHeartbeat() }, sampleIntervalMs, sampleIntervalMs, TimeUnit.MILLISECONDS)
		logger.info("NCrunch Rider freeze diagnostics enabled. Output path: ${outputRoot.absolutePath}")
	}

	/**
	 * Clears pending and the timestamps so a later start posts a fresh heartbeat and does not
	 * compare against stale ticks. The GC listener stays registered and keeps recording.
	 */
	fun stop() {
		scheduler?.shutdownNow()
		scheduler = null
		started.set(false)
		heartbeatPending.set(false)
		reportedHeartbeatPostedAtMs = 0L
		lastSchedulerSampleAtMs = 0L
		record("diagnostics.stop")
	}

	/**
	 * Entries are held in memory only and reach disk solely inside snapshots. Each entry has the
	 * form "instant | event | details", and a blank details part is left out.
	 */
	fun record(event: String, details: String = "") {
		val entry = if (details.isBlank()) {
			"${Instant.now()} | $event"
		}
		else {
			"${Instant.now()} | $event | $details"
		}

		synchronized(events) {
			events.addLast(entry)
			// With a cap of 800, adding the 801st entry drops the first.
			while (events.size > maxEvents) {
				events.removeFirst()
			}
		}
	}

	/**
	 * Each tick either checks the outstanding heartbeat or posts a new one, never both.
	 */
	private fun sampleHeartbeat() {
		val now = System.currentTimeMillis()
		detectProcessPause(now)

		if (heartbeatPending.get()) {
			val gapMs = now - heartbeatPostedAtMs
			// With a heartbeat posted at 10_000, a tick at 13_000 writes a snapshot. A tick at
			// 14_000 is then skipped, because reported already matches posted.
			if (gapMs >= heartbeatGapThresholdMs && reportedHeartbeatPostedAtMs != heartbeatPostedAtMs) {
				reportedHeartbeatPostedAtMs = heartbeatPostedAtMs
				writeFreezeSnapshot(gapMs)
			}

			// Returning while a heartbeat is pending means no second heartbeat is queued behind a
			// stuck one.
			return
		}

		heartbeatPostedAtMs = now
		// A new heartbeat clears the reported marker, so a later freeze can be reported again.
		reportedHeartbeatPostedAtMs = 0L
		heartbeatPending.set(true)

		try {
			ApplicationManager.getApplication().invokeLater {
				lastHeartbeatCompletedAtMs = System.currentTimeMillis()
				heartbeatPending.set(false)
				// This runs inside the heartbeat and so on the EDT, where AWT window state is
				// read.
				lastWindowSnapshot = captureWindowSnapshot()
			}
		}
		catch (throwable: Throwable) {
			// If posting fails, pending is cleared so the next tick retries instead of waiting on
			// a heartbeat that will never run.
			heartbeatPending.set(false)
			record("heartbeat.post.failed", "$throwable")
		}
	}

	private fun writeFreezeSnapshot(gapMs: Long) {
		// Skips the dump entirely if another dump of either kind is running.
		if (!dumpInProgress.compareAndSet(false, true)) return

		try {
			val fileName = "ncrunch-rider-freeze-${timestampFormat.format(Instant.now())}-${dumpCounter.incrementAndGet()}.txt"
			val outputFile = File(outputRoot, fileName)
			// If the folder cannot be created, the throw lands in the catch below and a failure
			// marker is written.
			ensureOutputRoot()
			val builder = StringBuilder()

			builder.appendLine("NCrunch Rider Freeze Diagnostics")
			builder.appendLine("Captured: ${Instant.now()}")
			builder.appendLine("Project: $projectName")
			builder.appendLine("Heartbeat gap: ${gapMs}ms")
			builder.appendLine("Threshold: ${heartbeatGapThresholdMs}ms")
			builder.appendLine("Last heartbeat completed: ${Instant.ofEpochMilli(lastHeartbeatCompletedAtMs)}")
			builder.appendLine("Output path: ${outputFile.absolutePath}")
			builder.appendLine()
			appendCommonSnapshotSections(builder)

			// writeTextWithFallback rethrows after writing its fallback copy, so on a primary
			// failure record is skipped and the catch writes a failure marker as well.
			writeTextWithFallback(outputFile, builder.toString())
			record("freeze.snapshot.written", outputFile.absolutePath)
			logger.warn("NCrunch Rider freeze diagnostics wrote ${outputFile.absolutePath}")
		}
		catch (throwable: Throwable) {
			logger.warn("NCrunch Rider freeze diagnostics failed to write snapshot", throwable)
			writeFailureMarker("freeze-snapshot", throwable)
		}
		finally {
			// Released in finally so that a failed dump does not block all later ones.
			dumpInProgress.set(false)
		}
	}

	/**
	 * For example, a previous tick at 20_000 and a current one at 25_000 give elapsed 5000 and
	 * delay 4000, which triggers a snapshot. A current tick at 23_500 gives a delay of 2500 and
	 * nothing happens.
	 */
	private fun detectProcessPause(now: Long) {
		val previousSampleAt = lastSchedulerSampleAtMs
		// The timestamp is updated before the check, so one late tick is reported once and the
		// next tick measures from here.
		lastSchedulerSampleAtMs = now
		if (previousSampleAt == 0L) return

		// A late scheduler tick points to a pause of the whole process, not only of the EDT.
		val elapsedMs = now - previousSampleAt
		val schedulerDelayMs = elapsedMs - sampleIntervalMs
		if (schedulerDelayMs < heartbeatGapThresholdMs) return

		writeProcessPauseSnapshot(elapsedMs, schedulerDelayMs)
	}

	/**
	 * Mirrors writeFreezeSnapshot but reports scheduler timing instead of the heartbeat gap.
	 */
	private fun writeProcessPauseSnapshot(elapsedMs: Long, schedulerDelayMs: Long) {
		if (!dumpInProgress.compareAndSet(false, true)) return

		try {
			val fileName = "ncrunch-rider-process-pause-${timestampFormat.format(Instant.now())}-${dumpCounter.incrementAndGet()}.txt"
			val outputFile = File(outputRoot, fileName)
			ensureOutputRoot()
			val builder = StringBuilder()

			builder.appendLine("NCrunch Rider Process Pause Diagnostics")
			builder.appendLine("Captured: ${Instant.now()}")
			builder.appendLine("Project: $projectName")
			builder.appendLine("Scheduler elapsed: ${elapsedMs}ms")
			builder.appendLine("Scheduler delay over expected ${sampleIntervalMs}ms tick: ${schedulerDelayMs}ms")
			builder.appendLine("Threshold: ${heartbeatGapThresholdMs}ms")
			builder.appendLine("Output path: ${outputFile.absolutePath}")
			builder.appendLine()
			appendCommonSnapshotSections(builder)

			writeTextWithFallback(outputFile, builder.toString())
			record("process-pause.snapshot.written", outputFile.absolutePath)
			logger.warn("NCrunch Rider process pause diagnostics wrote ${outputFile.absolutePath}")
		}
		catch (throwable: Throwable) {
			logger.warn("NCrunch Rider process pause diagnostics failed to write snapshot", throwable)
			writeFailureMarker("process-pause-snapshot", throwable)
		}
		finally {
			dumpInProgress.set(false)
		}
	}

	/**
	 * Copies the buffer under the lock so that formatting the snapshot does not hold the lock and
	 * block recording threads.
	 */
	private fun snapshotEvents(): List<String> {
		synchronized(events) {
			return events.toList()
		}
	}

	private fun snapshotGcEvents(): List<GcEvent> {
		synchronized(gcEvents) {
			return gcEvents.toList()
		}
	}

	private fun appendGcEvents(builder: StringBuilder) {
		builder.appendLine("Recent GC Events")
		builder.appendLine("----------------")

		val events = snapshotGcEvents()
		if (events.isEmpty()) {
			builder.appendLine("No GC notifications captured by this diagnostics instance.")
		}
		else {
			events.forEach { event ->
				builder.appendLine(event.format())
			}
		}
	}

	/**
	 * Sections are written in a fixed order: queue counters, windows, GC, events, threads,
	 * coroutines.
	 */
	private fun appendCommonSnapshotSections(builder: StringBuilder) {
		builder.appendLine("EDT Queue Snapshot")
		builder.appendLine("------------------")
		builder.appendLine(captureEventQueueSnapshot().format())
		builder.appendLine()
		builder.appendLine("Last EDT Window Snapshot")
		builder.appendLine("------------------------")
		builder.appendLine(lastWindowSnapshot)
		builder.appendLine()
		appendGcEvents(builder)
		builder.appendLine()
		builder.appendLine("Recent NCrunch Events")
		builder.appendLine("---------------------")
		snapshotEvents().forEach(builder::appendLine)
		builder.appendLine()
		builder.appendLine("Thread Dump")
		builder.appendLine("-----------")
		appendThreadDump(builder)
		builder.appendLine()
		builder.appendLine("Coroutine Dump")
		builder.appendLine("--------------")
		appendCoroutineDump(builder)
	}

	/**
	 * Throws IllegalStateException; start catches it to reset started, and the dump methods turn
	 * it into a failure marker.
	 */
	private fun ensureOutputRoot() {
		if (!outputRoot.exists() && !outputRoot.mkdirs()) {
			throw IllegalStateException("Failed to create diagnostics output directory: ${outputRoot.absolutePath}")
		}
	}

	/**
	 * The folder check sits inside the try, so a missing folder produces a failure marker here
	 * instead of an exception thrown out of start.
	 */
	private fun writeActivationMarker(project: Project) {
		val fileName = "ncrunch-rider-freeze-diagnostics-activation-${timestampFormat.format(Instant.now())}.txt"
		val outputFile = File(outputRoot, fileName)
		val builder = StringBuilder()

		builder.appendLine("NCrunch Rider Freeze Diagnostics Activation")
		builder.appendLine("Started: ${Instant.now()}")
		builder.appendLine("Project: ${project.name}")
		builder.appendLine("Enabled: compulsory")
		builder.appendLine("Output root: ${outputRoot.absolutePath}")
		builder.appendLine("Threshold: ${heartbeatGapThresholdMs}ms")

		try {
			ensureOutputRoot()
			writeTextWithFallback(outputFile, builder.toString())
			logger.info("NCrunch Rider freeze diagnostics activation marker wrote ${outputFile.absolutePath}")
		}
		catch (throwable: Throwable) {
			logger.warn("NCrunch Rider freeze diagnostics failed to write activation marker", throwable)
			writeFailureMarker("activation", throwable)
		}
	}

	/**
	 * Relies on start having just called ensureOutputRoot, so it does not check the folder itself.
	 */
	private fun writeStartupMarker(project: Project) {
		val fileName = "ncrunch-rider-freeze-diagnostics-started-${timestampFormat.format(Instant.now())}.txt"
		val outputFile = File(outputRoot, fileName)
		val builder = StringBuilder()

		builder.appendLine("NCrunch Rider Freeze Diagnostics Started")
		builder.appendLine("Started: ${Instant.now()}")
		builder.appendLine("Project: ${project.name}")
		builder.appendLine("Output root: ${outputRoot.absolutePath}")
		builder.appendLine("Threshold: ${heartbeatGapThresholdMs}ms")

		try {
			writeTextWithFallback(outputFile, builder.toString())
			logger.info("NCrunch Rider freeze diagnostics startup marker wrote ${outputFile.absolutePath}")
		}
		catch (throwable: Throwable) {
			logger.warn("NCrunch Rider freeze diagnostics failed to write startup marker", throwable)
			writeFailureMarker("startup", throwable)
		}
	}

	/**
	 * On failure, writes the same file name under the fallback folder, prefixed with the failure,
	 * and then rethrows the original error. If the fallback write throws too, that exception
	 * propagates instead.
	 */
	private fun writeTextWithFallback(outputFile: File, text: String) {
		try {
			outputFile.writeText(text)
		}
		catch (throwable: Throwable) {
			val fallbackFile = File(fallbackOutputRoot, outputFile.name)
			fallbackFile.writeText(
				buildString {
					appendLine("Primary diagnostics write failed: ${outputFile.absolutePath}")
					appendLine("Failure: $throwable")
					appendLine()
					append(text)
				}
			)
			throw throwable
		}
	}

	/**
	 * Writes straight to the fallback folder and swallows any error, so reporting a failure never
	 * throws.
	 */
	private fun writeFailureMarker(context: String, error: Throwable) {
		try {
			val fileName = "ncrunch-rider-freeze-diagnostics-$context-failed-${timestampFormat.format(Instant.now())}.txt"
			val file = File(fallbackOutputRoot, fileName)
			file.writeText(
				buildString {
					appendLine("NCrunch Rider Freeze Diagnostics Failure")
					appendLine("Context: $context")
					appendLine("Captured: ${Instant.now()}")
					appendLine("Output root: ${outputRoot.absolutePath}")
					appendLine("Error: $error")
				}
			)
		}
		catch (_: Throwable) {
		}
	}

	/**
	 * For example, posted 1200 and returned 1150 give a pendingEventApproximation of 50. Any
	 * throwable yields a snapshot with all counters null plus the error text.
	 */
	private fun captureEventQueueSnapshot(): EventQueueSnapshot {
		return try {
			val queue = IdeEventQueue.getInstance()
			val posted = queue.postedEventCount
			val returned = queue.returnedEventCount
			EventQueueSnapshot(
				eventCount = queue.eventCount,
				postedEventCount = posted,
				returnedEventCount = returned,
				postedSystemEventCount = queue.postedSystemEventCount,
				pendingEventApproximation = posted - returned,
				idleTimeMs = queue.idleTime,
			)
		}
		catch (throwable: Throwable) {
			EventQueueSnapshot(
				eventCount = null,
				postedEventCount = null,
				returnedEventCount = null,
				postedSystemEventCount = null,
				pendingEventApproximation = null,
				idleTimeMs = null,
				error = "$throwable",
			)
		}
	}

	/**
	 * Threads are sorted by name and then by id so the dump has a stable order. The dump includes
	 * the diagnostics thread itself.
	 */
	private fun appendThreadDump(builder: StringBuilder) {
		val traces = Thread.getAllStackTraces()
			.entries
			.sortedWith(compareBy<Map.Entry<Thread, Array<StackTraceElement>>>({ it.key.name }, { it.key.threadId() }))

		traces.forEach { (thread, stack) ->
			builder.appendLine("\"${thread.name}\" id=${thread.threadId()} state=${thread.state} daemon=${thread.isDaemon} priority=${thread.priority}")
			stack.forEach { frame ->
				builder.appendLine("    at $frame")
			}
			builder.appendLine()
		}
	}

	/**
	 * DebugProbes is reached by reflection, so the dump works only when that class is loadable
	 * here. The dump method must take exactly one PrintStream.
	 */
	private fun appendCoroutineDump(builder: StringBuilder) {
		val debugProbes = getCoroutineDebugProbesClass()
		if (debugProbes == null) {
			builder.appendLine("kotlinx.coroutines.debug.DebugProbes is not available in this Rider plugin runtime.")
			return
		}

		try {
			val output = ByteArrayOutputStream()
			PrintStream(output, true, Charsets.UTF_8.name()).use { printStream ->
				val dumpMethod = debugProbes.methods.firstOrNull { method ->
					method.name == "dumpCoroutines" && method.parameterTypes.contentEquals(arrayOf(PrintStream::class.java))
				}

				if (dumpMethod == null) {
					builder.appendLine("DebugProbes.dumpCoroutines(PrintStream) was not found.")
					// This returns from appendCoroutineDump as a whole; use closes the stream on
					// the way out.
					return
				}

				dumpMethod.invoke(debugProbesReceiver(debugProbes, dumpMethod), printStream)
			}

			// Decoded after use has closed the stream, so everything the dump printed is included.
			builder.appendLine(output.toString(Charsets.UTF_8.name()))
		}
		catch (throwable: Throwable) {
			builder.appendLine("Coroutine dump failed: $throwable")
		}
	}

	/**
	 * Produces one line per window; only Frame and Dialog windows have titles, and an empty result
	 * becomes a fixed message. It is called only from the heartbeat on the EDT.
	 */
	private fun captureWindowSnapshot(): String {
		return try {
			Window.getWindows()
				.joinToString(separator = System.lineSeparator()) { window ->
					val title = when (window) {
						is Frame -> window.title
						is Dialog -> window.title
						else -> ""
					}

					"type=${window.javaClass.name}, title=\"$title\", showing=${window.isShowing}, active=${window.isActive}, focused=${window.isFocused}, bounds=${window.bounds}"
				}
				.ifBlank { "No AWT windows reported." }
		}
		catch (throwable: Throwable) {
			"Window snapshot failed: $throwable"
		}
	}

	/**
	 * The listener pushes each collection into the gcEvents ring and also logs it through record.
	 */
	private fun installGcNotificationsIfAvailable() {
		if (!gcListenerRegistered.compareAndSet(false, true)) return

		try {
			val listener = NotificationListener { notification, _ ->
				if (notification.type != GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION) {
					return@NotificationListener
				}

				try {
					val userData = notification.userData
					// A notification whose payload is not CompositeData is ignored.
					val compositeData = userData as? CompositeData ?: return@NotificationListener
					val info = GarbageCollectionNotificationInfo.from(compositeData)
					val event = GcEvent(
						capturedAt = Instant.now(),
						name = info.gcName,
						action = info.gcAction,
						cause = info.gcCause,
						durationMs = info.gcInfo.duration,
						startTimeMs = info.gcInfo.startTime,
						endTimeMs = info.gcInfo.endTime,
					)

					synchronized(gcEvents) {
						gcEvents.addLast(event)
						while (gcEvents.size > maxGcEvents) {
							gcEvents.removeFirst()
						}
					}

					record("gc.${info.gcName}", "action=${info.gcAction}, cause=${info.gcCause}, durationMs=${info.gcInfo.duration}")
				}
				catch (throwable: Throwable) {
					record("gc.notification.failed", "$throwable")
				}
			}

			// The same listener is registered on every collector bean that emits notifications,
			// and each registration is recorded.
			ManagementFactory.getGarbageCollectorMXBeans().forEach { bean ->
				if (bean is NotificationEmitter) {
					bean.addNotificationListener(listener, null, null)
					record("gc.notification.listener.registered", bean.name)
				}
			}
		}
		catch (throwable: Throwable) {
			record("gc.notification.listener.failed", "$throwable")
		}
	}

	/**
	 * Returns silently when the class or a no-argument install method is absent; only an invoke
	 * failure is recorded.
	 */
	private fun installCoroutineDebugProbesIfAvailable() {
		val debugProbes = getCoroutineDebugProbesClass() ?: return

		try {
			val installMethod = debugProbes.methods.firstOrNull { method ->
				method.name == "install" && method.parameterCount == 0
			} ?: return

			installMethod.invoke(debugProbesReceiver(debugProbes, installMethod))
			record("coroutine.debugprobes.install", "installed")
		}
		catch (throwable: Throwable) {
			record("coroutine.debugprobes.install.failed", "$throwable")
		}
	}

	/**
	 * Returns null on any throwable, linkage errors included, so callers treat any failure to load
	 * as the class being absent.
	 */
	private fun getCoroutineDebugProbesClass(): Class<*>? {
		return try {
			Class.forName("kotlinx.coroutines.debug.DebugProbes")
		}
		catch (throwable: Throwable) {
			null
		}
	}

	/**
	 * Static methods get a null receiver; otherwise the INSTANCE field of a Kotlin object is used.
	 */
	private fun debugProbesReceiver(debugProbes: Class<*>, method: Method): Any? {
		if (Modifier.isStatic(method.modifiers)) return null
		return debugProbes.getField("INSTANCE").get(null)
	}

	/**
	 * The fields are nullable so the failure path can be represented with the error text alone.
	 */
	private data class EventQueueSnapshot(
		val eventCount: Int?,
		val postedEventCount: Long?,
		val returnedEventCount: Long?,
		val postedSystemEventCount: Long?,
		val pendingEventApproximation: Long?,
		val idleTimeMs: Long?,
		val error: String? = null,
	) {
		/**
		 * When error is set, only the error line is printed; otherwise it prints one counter per
		 * line plus a note on the approximation.
		 */
		fun format(): String {
			if (error != null) {
				return "Event queue counters unavailable: $error"
			}

			return buildString {
				appendLine("eventCount=$eventCount")
				appendLine("postedEventCount=$postedEventCount")
				appendLine("returnedEventCount=$returnedEventCount")
				appendLine("postedSystemEventCount=$postedSystemEventCount")
				appendLine("pendingEventApproximation=$pendingEventApproximation")
				appendLine("idleTimeMs=$idleTimeMs")
				appendLine("pendingEventApproximation is postedEventCount - returnedEventCount; nested event pumps and native/delayed events can make it differ from literal queue length.")
			}.trimEnd()
		}
	}

	/**
	 * startTimeMs and endTimeMs come from GcInfo, while capturedAt is the wall-clock time the
	 * notification was handled.
	 */
	private data class GcEvent(
		val capturedAt: Instant,
		val name: String,
		val action: String,
		val cause: String,
		val durationMs: Long,
		val startTimeMs: Long,
		val endTimeMs: Long,
	) {
		fun format(): String {
			return "$capturedAt | name=$name | action=$action | cause=$cause | duration=${durationMs}ms | jvmStart=${startTimeMs}ms | jvmEnd=${endTimeMs}ms"
		}
	}
}
