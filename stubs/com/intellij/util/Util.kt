// Stand-in for the host IDE (IntelliJ platform): a debounced alarm and HiDPI images.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Image
import java.awt.image.ImageObserver
import javax.swing.SwingUtilities
import javax.swing.Timer

/** Runs its task once, on the UI thread, the given delay after the last request. */
class SingleAlarm(task: Runnable, delay: Int, parentDisposable: Disposable) {
    private val timer = Timer(delay) { task.run() }.apply { isRepeats = false }

    init {
        Disposer.register(parentDisposable) { cancel() }
    }

    fun cancelAndRequest() = SwingUtilities.invokeLater { timer.restart() }

    fun cancel() = timer.stop()
}

object RetinaImage {
    /** The image drawn at 1/scale of its pixel size. */
    @JvmStatic
    fun createFrom(image: Image, scale: Double, observer: ImageObserver?): Image {
        if (scale == 1.0) return image
        val width = (image.getWidth(observer) / scale).toInt().coerceAtLeast(1)
        val height = (image.getHeight(observer) / scale).toInt().coerceAtLeast(1)
        return image.getScaledInstance(width, height, Image.SCALE_SMOOTH)
    }
}
