/*
 * Connects two rd protocol ends within one process, one serving as the host and one as the engine,
 * each on its own single-thread scheduler. It checks that compound payloads sent over the NCrunch
 * model arrive equal: editor information from host to engine, and a corner popup from engine to
 * host.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.SolutionProtocol
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class ModelWireTest {
    /**
     * Owns both schedulers and both protocol ends; terminating it after each test shuts them all
     * down.
     */
    private val lifetime = LifetimeDefinition()

    @AfterEach
    fun close() {
        lifetime.terminate()
    }

    @Test
    fun `compound payloads arrive equal on the other side`() {
        // Port 0 lets the server pick a free port, which is returned and then used by the engine
        // end to connect.
        val (hostSolution, port) = SolutionProtocol.serve(lifetime, SingleThreadScheduler(lifetime, "host"), 0)
        val engineSolution = SolutionProtocol.connect(lifetime, SingleThreadScheduler(lifetime, "engine"), port)
        val host = hostSolution.nCrunchForRiderModel
        val engine = engineSolution.nCrunchForRiderModel

        // A capacity of one is enough because each side receives exactly one message; poll then
        // waits up to ten seconds for it.
        val editorInformation = ArrayBlockingQueue<EditorInformationProvided>(1)
        val popups = ArrayBlockingQueue<CornerPopup>(1)
        engine.sendEditorInformation.advise(lifetime) { editorInformation.add(it) }
        host.showCornerPopup.advise(lifetime) { popups.add(it) }

        val sent = EditorInformationProvided(
            UUID.randomUUID(), "Consolas", 13.0, 7.5, 17.0, 800.0, 600.0, 0x2B2B2B,
            doubleArrayOf(0.0, 17.0, 34.0), 40, 80, 4, 0x1234L, 1.25, 17,
            arrayOf(InlayCoordinate(1, 4, 30), InlayCoordinate(2, 0, 12)))
        host.sendEditorInformation.fire(sent)
        val popup = CornerPopup(
            arrayOf(CornerPopupLabelWrapper("Tests failed", UUID.randomUUID(), false),
                CornerPopupLabelWrapper("Show", UUID.randomUUID(), true)),
            "3 tests failed", 300, 120)
        // rd's model signals of the engine side are listen-only there, so the engine fires
        // through the same signal instance the plug-in listens to on its side.
        (engine.showCornerPopup as com.jetbrains.rd.util.reactive.ISignal<CornerPopup>).fire(popup)

        assertEquals(sent, editorInformation.poll(10, TimeUnit.SECONDS))
        assertEquals(popup, popups.poll(10, TimeUnit.SECONDS))
    }
}
