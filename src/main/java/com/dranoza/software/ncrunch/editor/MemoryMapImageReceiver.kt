/*
 * Receives image frames from a shared memory mapping and hands them to callbacks on the Swing
 * event thread. A background coroutine on the caller's dispatcher uses ImageMemoryMapFactory to
 * sort each poll into four cases: not ready, no image, switch to a new buffer, or a frame. It
 * polls in short bursts and waits on a named Win32 event between them. Frames are copied into a
 * small pool of FrameBuffer objects guarded by frameLock. publishFrame and publishNoImage keep
 * only the latest result and post at most one deliverPendingFrame at a time, and close releases
 * the mapping and the event handle.
 */
package com.dranoza.software.ncrunch.editor

import com.intellij.openapi.diagnostic.logger
import com.dranoza.software.ncrunch.diagnostics.RiderFreezeDiagnostics
import com.dranoza.software.ncrunch.sharedMemory.SharedMemory
import com.dranoza.software.ncrunch.sharedMemory.Win32API

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * name prefixes the diagnostics and the mapping and event names; size is the initial mapping size
 * in bytes, which the factory divides by four for its int scratch array.
 */
class MemoryMapImageReceiver(private val name: String, size: Int) {
    private companion object {
        /**
         * Upper bound on each blocking wait, so the loop polls again at least every five seconds
         * even if the event is never signalled.
         */
        const val idleWaitTimeoutMs = 5000
        /**
         * Together with the delay below, a frame is followed by at most four more polls 50 ms
         * apart before the loop falls back to the event wait.
         */
        const val postImagePollAttempts = 5
        const val postImagePollDelayMs = 50L
        /**
         * Caps both retainedFrameBufferCount and the length of the free list.
         */
        const val maxRetainedFrameBuffers = 4
    }

    private val logger = logger<MemoryMapImageReceiver>()
    /**
     * Set by stop and close; startReceivingImages relaunches only when this is true, so repeated
     * start calls do not launch a second loop.
     */
    private var closing: AtomicBoolean = AtomicBoolean(false)
    private var job: Job? = null

    private val factory = ImageMemoryMapFactory(size)
    private var sharedMemory: SharedMemory = createImageBuffer(0, size)
    /**
     * Auto-reset and initially unsignalled, so a successful wait consumes the signal.
     */
    private val waitHandle = Win32API.instance.CreateEvent(null, false, false, "$name-EventWaitHandle")

    private var imageReceivedFunction: ((BufferedImage, Int, Int, ByteArray, Int) -> Unit)? = null
    private var noImageReceivedFunction: (() -> Unit)? = null
    private var sharedMemoryDispatcher: CoroutineDispatcher? = null
    /**
     * Guards the pool and delivery fields below; currentDeliveredFrame is read and written outside
     * it by deliverPendingFrame.
     */
    private val frameLock = Any()
    private val freeFrameBuffers = arrayListOf<FrameBuffer>()
    /**
     * Counts buffers created and not yet discarded, whether free, pending, delivered or being
     * filled.
     */
    private var retainedFrameBufferCount = 0
    private var pendingFrame: FrameBuffer? = null
    private var pendingNoImage = false
    /**
     * True from the moment a deliverPendingFrame task is posted until a run finds nothing left, so
     * a burst of frames posts only one Swing task.
     */
    private var frameDeliveryQueued = false
    /**
     * Frame last given to imageReceivedFunction; it stays out of the pool until the next frame
     * replaces it.
     */
    private var currentDeliveredFrame: FrameBuffer? = null

    /**
     * Both callbacks run from deliverPendingFrame on the Swing event thread.
     */
    fun listenForNewImages(onImageReceived: (BufferedImage, Int, Int, ByteArray, Int) -> Unit, onNoImageReceived: () -> Unit, sharedMemoryDispatcher: CoroutineDispatcher) {
        imageReceivedFunction = onImageReceived
        noImageReceivedFunction = onNoImageReceived
        this.sharedMemoryDispatcher = sharedMemoryDispatcher
        startBackgroundReceiverJob()
    }

    fun stopReceivingImages() {
        RiderFreezeDiagnostics.record("memoryMapImageReceiver.stopReceivingImages", "name=$name")
        closing.set(true)
        // WaitForSingleObject blocks the thread and does not see cancellation, so the event is
        // signalled to release it promptly.
        Win32API.instance.SetEvent(waitHandle)
        job?.cancel()
    }

    fun startReceivingImages() {
        // Only a stopped or closed receiver restarts; one that is running returns here.
        if (!closing.get()) {
            return
        }

        RiderFreezeDiagnostics.record("memoryMapImageReceiver.startReceivingImages", "name=$name")
        closing.set(false)
        startBackgroundReceiverJob()
    }

    private fun startBackgroundReceiverJob() {
        job = sharedMemoryDispatcher?.let { dispatcher ->
            CoroutineScope(dispatcher).launch {
                try {
                    // Each outer pass runs a burst of polls, then one bounded wait on the event.
                    while (isActive) {
                        // After a frame arrives, keep polling briefly for follow-up frames before waiting on the event
                        var burstPollAttempt = 0
                        while (isActive && burstPollAttempt < postImagePollAttempts) {
                            val nextImage = factory.createImageMemoryMap(sharedMemory)
                            when (nextImage) {
                                is ImageMemoryMap -> {
                                    // Set to 1 rather than 0, so a following NotReady keeps
                                    // polling instead of breaking straight to the wait.
                                    burstPollAttempt = 1
                                    storeOverlayBitmap(
                                        nextImage.image,
                                        nextImage.width,
                                        nextImage.height,
                                        nextImage.bitmapSize,
                                        nextImage.secondaryPayload,
                                        nextImage.secondaryPayloadSize)?.let { frame ->
                                        RiderFreezeDiagnostics.record(
                                            "memoryMapImageReceiver.publishFrame",
                                            "name=$name, width=${nextImage.width}, height=${nextImage.height}, payloadBytes=${nextImage.secondaryPayloadSize}")
                                        publishFrame(frame)
                                    }
                                }
                                is ImageMemoryNoImageAvailable -> {
                                    RiderFreezeDiagnostics.record("memoryMapImageReceiver.noImageAvailable", "name=$name")
                                    // Skips the rest of the burst and goes straight to the event
                                    // wait.
                                    publishNoImage()
                                    break
                                }
                                is ImageMemoryNewBufferRequired -> {
                                    // Size and counter come from the old mapping, so they are read
                                    // before acceptBuffer and before that mapping is closed.
                                    val newBufferSize = nextImage.desiredBufferSize
                                    nextImage.acceptBuffer()
                                    sharedMemory.close()
                                    // Counter 2 and size 8388608, for example, open the mapping
                                    // named name-image-buffer-2-8388608.
                                    sharedMemory = createImageBuffer(nextImage.desiredBufferCounter, newBufferSize)
                                    // Scratch arrays must match the new size so ImageMemoryMap can
                                    // read a full bitmap from the larger mapping.
                                    factory.resizeBuffer(newBufferSize)
                                    RiderFreezeDiagnostics.record(
                                        "memoryMapImageReceiver.resizeBuffer",
                                        "name=$name, size=$newBufferSize, counter=${nextImage.desiredBufferCounter}")
                                    break
                                }
                                is ImageMemoryMapNotReady -> {
                                    // Zero means no frame came in this burst. After a frame the
                                    // count is 1, and each NotReady raises it to 2, 3, 4 and then
                                    // 5, with 50 ms delays, ending the burst after 200 ms.
                                    if (burstPollAttempt == 0) {
                                        break
                                    }

                                    burstPollAttempt++
                                    delay(postImagePollDelayMs)
                                }
                            }
                        }

                        if (!isActive) {
                            break
                        }

                        // Returns when signalled or timed out; the result is ignored because the
                        // next pass polls anyway.
                        Win32API.instance.WaitForSingleObject(waitHandle, idleWaitTimeoutMs)
                    }

                } catch (e: CancellationException) {
                    // delay and the factory's writer wait throw when the job is cancelled, and
                    // kotlinx's CancellationException is this JVM type, so cancellation ends the
                    // loop with a debug log.
                    logger.debug("MemoryMapImageReceiver was cancelled", e)
                }
            }
        }
    }

    /**
     * Called from close once the cancelled loop has ended, so it frees the mapping the loop last
     * used, a resized one included.
     */
    private fun freeSharedMemoryAndHandles() {
        sharedMemory.close()
        Win32API.instance.CloseHandle(waitHandle)
    }

    /**
     * One pooled frame of fixed dimensions; a frame of another size needs another buffer.
     */
    private class FrameBuffer(val width: Int, val height: Int) {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE)
        /**
         * getData returns the raster's backing array, so writing pixels changes image directly.
         */
        val pixels: IntArray = (image.raster.dataBuffer as DataBufferInt).data
        /**
         * Only ever grows; secondaryPayloadSize marks the valid prefix, not the array length.
         */
        var secondaryPayload = ByteArray(0)
        var secondaryPayloadSize = 0

        fun matches(width: Int, height: Int): Boolean = this.width == width && this.height == height

        fun ensureSecondaryPayloadCapacity(size: Int) {
            if(secondaryPayload.size < size) {
                secondaryPayload = ByteArray(size)
            }
        }
    }

    /**
     * Copies the factory's scratch arrays into a pooled buffer so the next read can reuse them;
     * returns null after logging when sizes are invalid or no buffer is free.
     */
    private fun storeOverlayBitmap(image: IntArray, width: Int, height: Int, bitmapSize: Int, secondaryPayload: ByteArray, secondaryPayloadSize: Int): FrameBuffer? {
        if (width <= 0 || height <= 0 || bitmapSize <= 0) {
            logger.warn("NCrunch: invalid image size, received image with invalid size: $width x $height, bitmap size: $bitmapSize, for name: $name")
            return null
        }

        if(secondaryPayloadSize < 0 || secondaryPayloadSize > secondaryPayload.size) {
            logger.warn("NCrunch: invalid secondary payload size, received: $secondaryPayloadSize, buffer size: ${secondaryPayload.size}, for name: $name")
            return null
        }

        val frame = acquireFrameBuffer(width, height)
        if (frame == null) {
            logger.warn("NCrunch: dropping image frame because all frame buffers are in use for name: $name")
            return null
        }

        // bitmapSize is in bytes, four per int pixel: a 100 x 50 frame sends 20000, giving 5000
        // pixels, exactly frame.pixels.size.
        val pixelCount = bitmapSize / 4
        if (pixelCount > image.size || pixelCount > frame.pixels.size) {
            logger.warn("NCrunch: invalid image pixel size, received pixels: $pixelCount, source buffer: ${image.size}, target buffer: ${frame.pixels.size}, for name: $name")
            // Returns the acquired buffer so the failed copy does not leak a counted slot.
            releaseFrameBuffer(frame)
            return null
        }

        image.copyInto(frame.pixels, 0, 0, pixelCount)
        frame.ensureSecondaryPayloadCapacity(secondaryPayloadSize)
        secondaryPayload.copyInto(frame.secondaryPayload, 0, 0, secondaryPayloadSize)
        frame.secondaryPayloadSize = secondaryPayloadSize

        return frame
    }

    /**
     * Prefers the undelivered pending frame, then a free buffer of the same size, then a new
     * buffer under the cap, then replaces a wrong-sized free buffer.
     */
    private fun acquireFrameBuffer(width: Int, height: Int): FrameBuffer? {
        synchronized(frameLock) {
            // The pending frame is about to be superseded anyway, so it is refilled directly, and
            // the Swing side can no longer pick it up.
            pendingFrame?.let { frame ->
                pendingFrame = null
                if (frame.matches(width, height)) {
                    return frame
                }

                // A wrong-sized pending frame is discarded rather than pooled, so it leaves the
                // count.
                retainedFrameBufferCount--
            }

            val matchingFrameIndex = freeFrameBuffers.indexOfFirst { it.matches(width, height) }
            if (matchingFrameIndex >= 0) {
                return freeFrameBuffers.removeAt(matchingFrameIndex)
            }

            if (retainedFrameBufferCount < maxRetainedFrameBuffers) {
                retainedFrameBufferCount++
                return FrameBuffer(width, height)
            }

            // At the cap, evicting one free buffer and creating its replacement keeps the count
            // unchanged.
            if (freeFrameBuffers.isNotEmpty()) {
                freeFrameBuffers.removeAt(freeFrameBuffers.lastIndex)
                return FrameBuffer(width, height)
            }

            // Every counted buffer is pending, delivered or being filled, so the caller drops the
            // frame.
            return null
        }
    }

    /**
     * The newest frame replaces any undelivered one, and a Swing task is posted only if none is
     * already queued.
     */
    private fun publishFrame(frame: FrameBuffer) {
        var droppedFrame: FrameBuffer? = null
        var shouldQueueDelivery = false

        synchronized(frameLock) {
            droppedFrame = pendingFrame
            pendingFrame = frame
            pendingNoImage = false
            shouldQueueDelivery = !frameDeliveryQueued
            frameDeliveryQueued = true
        }

        releaseFrameBuffer(droppedFrame)

        if (shouldQueueDelivery) {
            SwingUtilities.invokeLater { deliverPendingFrame() }
        }
    }

    /**
     * Runs on the Swing event thread and delivers the latest pending state, then reposts itself if
     * more arrived during the callback.
     */
    private fun deliverPendingFrame() {
        val frameToDeliver: FrameBuffer?
        var shouldDeliverNoImage = false

        synchronized(frameLock) {
            frameToDeliver = pendingFrame
            // A pending frame takes precedence over a pending no-image.
            shouldDeliverNoImage = frameToDeliver == null && pendingNoImage
            pendingFrame = null
            if (shouldDeliverNoImage) {
                pendingNoImage = false
            }
        }

        if (frameToDeliver == null) {
            if (!shouldDeliverNoImage) {
                synchronized(frameLock) {
                    frameDeliveryQueued = false
                }
                return
            }

            noImageReceivedFunction?.invoke()
        } else {
            val previousDeliveredFrame = currentDeliveredFrame
            imageReceivedFunction?.invoke(frameToDeliver.image, frameToDeliver.width, frameToDeliver.height, frameToDeliver.secondaryPayload, frameToDeliver.secondaryPayloadSize)
            currentDeliveredFrame = frameToDeliver
            // Pooling the previous frame only after the new one is handed over keeps the frame the
            // callback last received from being refilled.
            releaseFrameBuffer(previousDeliveredFrame)
        }

        var shouldQueueNextDelivery = false
        synchronized(frameLock) {
            // Work published while the callbacks ran needs another task; otherwise clearing the
            // flag lets the next publish post one.
            if (pendingFrame != null || pendingNoImage) {
                shouldQueueNextDelivery = true
            } else {
                frameDeliveryQueued = false
            }
        }

        if (shouldQueueNextDelivery) {
            SwingUtilities.invokeLater { deliverPendingFrame() }
        }
    }

    /**
     * Discards any undelivered frame so the no-image state replaces it, using the same single-task
     * queuing as publishFrame.
     */
    private fun publishNoImage() {
        var droppedFrame: FrameBuffer? = null
        var shouldQueueDelivery = false

        synchronized(frameLock) {
            droppedFrame = pendingFrame
            pendingFrame = null
            pendingNoImage = true
            shouldQueueDelivery = !frameDeliveryQueued
            frameDeliveryQueued = true
        }

        releaseFrameBuffer(droppedFrame)

        if (shouldQueueDelivery) {
            SwingUtilities.invokeLater { deliverPendingFrame() }
        }
    }

    /**
     * Buffers beyond the free-list cap are dropped and uncounted.
     */
    private fun releaseFrameBuffer(frame: FrameBuffer?) {
        if (frame == null) {
            return
        }

        synchronized(frameLock) {
            if (freeFrameBuffers.size < maxRetainedFrameBuffers) {
                freeFrameBuffers.add(frame)
            } else {
                retainedFrameBufferCount--
            }
        }
    }

    private fun createImageBuffer(bufferCounter: Int, bufferSize: Int) = SharedMemory("$name-image-buffer-$bufferCounter-$bufferSize", bufferSize)

    /**
     * Stops the loop like stopReceivingImages, then resets the pool; a Swing task already posted
     * finds no pending work. The mapping and the event handle are freed when the loop has ended.
     */
    fun close() {
        closing.set(true)
        Win32API.instance.SetEvent(waitHandle)
        job?.cancel()

        synchronized(frameLock) {
            pendingFrame = null
            pendingNoImage = false
            currentDeliveredFrame = null
            freeFrameBuffers.clear()
            retainedFrameBufferCount = 0
            frameDeliveryQueued = false
        }

        job?.invokeOnCompletion { freeSharedMemoryAndHandles() } ?: freeSharedMemoryAndHandles()
    }

    open class BaseImageMemoryMap

    class ImageMemoryMapNotReady : BaseImageMemoryMap()
    class ImageMemoryNoImageAvailable : BaseImageMemoryMap()

    /**
     * Reads the requested size and counter from the current mapping when it is constructed.
     */
    class ImageMemoryNewBufferRequired(private val sharedMemory: SharedMemory) : BaseImageMemoryMap() {

        val desiredBufferSize = sharedMemory.readInt(12)
        val desiredBufferCounter = sharedMemory.readInt(16)

        /**
         * Written into the old mapping, which the receiver closes right after.
         */
        fun acceptBuffer() {
            sharedMemory.writeInt(1, 20)
        }
    }

    /**
     * Reads the header at 28, 32 and 36 and the pixels from offset 40 into the factory's reusable
     * arrays.
     */
    class ImageMemoryMap(sharedMemory: SharedMemory, intBuffer: IntArray, secondaryByteBuffer: ByteArray) : BaseImageMemoryMap() {
        val width: Int = sharedMemory.readInt(28)
        val height: Int = sharedMemory.readInt(32)
        val bitmapSize: Int = sharedMemory.readInt(36)
        /**
         * With bitmapSize 400, the payload size is read at 444 and the payload starts at 448; the
         * four bytes at 440 are not read here.
         */
        val secondaryPayloadSize: Int = sharedMemory.readInt((40L + bitmapSize + 4))
        val image: IntArray = sharedMemory.readDataIntArray(bitmapSize, 40, intBuffer)
        // The payload follows its 4-byte size field
        val secondaryPayload: ByteArray = sharedMemory.readData(secondaryPayloadSize, 40L + bitmapSize + 4 + 4, secondaryByteBuffer)

    }

    /**
     * Tracks the write and buffer counters last seen and owns the scratch arrays, so one instance
     * must serve one receiver's polls in sequence.
     */
    class ImageMemoryMapFactory(size: Int) {
        private val notReadyInstance = ImageMemoryMapNotReady()
        private val noImageAvailableInstance = ImageMemoryNoImageAvailable()

        /**
         * Kept across resizes and compared with the writer's counter at offset 0.
         */
        private var readCounter: Int = 0
        /**
         * Starts at 0, matching the first mapping, which is opened with counter 0.
         */
        private var bufferCounter: Int = 0

        private var intBuffer = IntArray(size / 4)
        private var secondaryByteBuffer = ByteArray(size)

        fun resizeBuffer(size: Int) {
            intBuffer = IntArray(size / 4)
            secondaryByteBuffer = ByteArray(size)
        }

        /**
         * Reads are bracketed by startReading and stopReading, and the finally resets the marker
         * even if a read throws.
         */
        suspend fun createImageMemoryMap(sharedMemory: SharedMemory): BaseImageMemoryMap? {
            waitUntilServerIsDoneWriting(sharedMemory)

            startReading(sharedMemory)

            try
            {
                return if(isNewDataAvailable(sharedMemory))
                {
                    if(isNewBufferRequired(sharedMemory))
                    {
                        ImageMemoryNewBufferRequired(sharedMemory)
                    }
                    else
                    {
                        if(sharedMemory.readInt(24) == 0)
                        {
                            noImageAvailableInstance
                        }
                        else
                        {
                            // Every field is read in the constructor, so the data is taken before
                            // stopReading.
                            ImageMemoryMap(sharedMemory, intBuffer, secondaryByteBuffer)
                        }
                    }
                }
                else
                {
                    notReadyInstance
                }
            }
            finally {
                stopReading(sharedMemory)
            }
        }

        private fun isNewDataAvailable(sharedMemory: SharedMemory): Boolean
        {
            // A zero in the field that ImageMemoryNewBufferRequired reads as the desired size
            // means nothing to read yet.
            if(sharedMemory.readInt(12) == 0)
            {
                return false
            }

            val currentWriteCounter = sharedMemory.readInt(0)

            // With readCounter 3 and counter 4 this returns true and records 4, so the next poll
            // at 4 returns false.
            val dataIsAvailable = currentWriteCounter != readCounter
            readCounter = currentWriteCounter
            return dataIsAvailable
        }

        private fun isNewBufferRequired(sharedMemory: SharedMemory): Boolean
        {
            val currentBufferCounter = sharedMemory.readInt(16)
            // Recording the new counter means a given resize is reported once.
            val newBufferRequired = currentBufferCounter != bufferCounter
            bufferCounter = currentBufferCounter
            return newBufferRequired
        }

        private suspend fun waitUntilServerIsDoneWriting(sharedMemory: SharedMemory)
        {
            // Polls every 5 ms while the flag is 1; delay keeps the wait cancellable.
            var isWriting = sharedMemory.readInt(8)
            while (isWriting == 1) {
                delay(5)
                isWriting = sharedMemory.readInt(8)
            }
        }

        private fun stopReading(sharedMemory: SharedMemory)
        {
            sharedMemory.writeInt(0, 4)
        }

        private fun startReading(sharedMemory: SharedMemory)
        {
            sharedMemory.writeInt(1, 4)
        }
    }
}
