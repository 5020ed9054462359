/*
 * Wraps a named, page-file-backed Win32 memory mapping that separate processes can share. The
 * constructor creates or opens the mapping and maps a view of its full size, and reads and writes
 * then go through that view at byte offsets. Each access checks its range against size, then holds
 * the read side of lifecycleLock; close takes the write side to unmap the view and close the
 * handle. After close, or after a failed init, any access throws SharedMemoryException. Win32
 * failures are reported with the name, size, process id and formatted error text.
 */
package com.dranoza.software.ncrunch.sharedMemory

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.WinDef.DWORD
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinNT.HANDLE
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class SharedMemory(
    private val name: String,
    private val size: Int
) : AutoCloseable {

    /**
     * The read side guards every use of mappedView and the write side guards init and close, so
     * the view cannot be unmapped while a read or write is using it.
     */
    private val lifecycleLock = ReentrantReadWriteLock()
    private var mappingHandle: WinNT.HANDLE? = null
    private var mappedView: Pointer? = null
    /**
     * This is true when CreateFileMapping reported ERROR_ALREADY_EXISTS, or when the mapping was
     * reached through OpenFileMapping. It only appears in error messages.
     */
    private var mappingAlreadyExisted = false

    init {
        require(name.isNotBlank()) { "SharedMemory name must not be blank." }
        require(size > 0) { "SharedMemory size must be > 0. name=$name size=$size" }

        lifecycleLock.write {
            try {
                val mappingResult = createOrOpenMapping(name, size)
                mappingHandle = mappingResult.handle
                mappingAlreadyExisted = mappingResult.alreadyExisted

                // mappingHandle is stored before mapping, so if mapView throws, the cleanup close
                // can still close the handle.
                mappedView = mapView(mappingResult.handle, size)
            } catch (e: Exception) {
                // Clean up any partially acquired resources so we don't leak handles/views.
                runCatching { close() }
                // Any error from close is swallowed so that it cannot hide this original failure.
                throw e
            }

        }
    }

    /**
     * Copies size bytes of the view, starting at offset, into the start of byteBuffer and returns
     * that same array. On a 64-byte mapping, size 8 at offset 16 reads bytes 16 to 23.
     */
    fun readData(size: Int, offset: Long, byteBuffer: ByteArray): ByteArray {
        require(size >= 0) { "readData: size must be >= 0 (size=$size name=$name)" }
        require(size <= byteBuffer.size) { "readData: size must be <= byteBuffer.size (size=$size byteBuffer.size=${byteBuffer.size} name=$name)" }
        // The range is checked before taking the lock, since it depends only on name and size,
        // which never change.
        validateRange("readData", byteCount = size.toLong(), offset = offset)

        lifecycleLock.read {
            val viewBufferPointer = requireMappedViewLocked("readData(size=$size, offset=$offset)")
            viewBufferPointer.read(offset, byteBuffer, 0, size)
            return byteBuffer
        }
    }

    /**
     * size counts bytes, not ints: size 12 fills intBuffer[0..2] with three native-order ints read
     * from offset.
     */
    fun readDataIntArray(size: Int, offset: Long, intBuffer: IntArray): IntArray {
        require(size >= 0) { "readDataIntArray: size must be >= 0 (size=$size name=$name)" }

        require(size % 4 == 0) {
            "readDataIntArray: size must be a multiple of 4 (size=$size offset=$offset name=$name)"
        }
        require((size / 4) <= intBuffer.size) {
            "readDataIntArray: size/4 must be <= intBuffer.size (size=$size intBuffer.size=${intBuffer.size} name=$name)"
        }
        validateRange("readDataIntArray", byteCount = size.toLong(), offset = offset)

        lifecycleLock.read {
            val viewBufferPointer = requireMappedViewLocked("readDataIntArray(size=$size, offset=$offset)")
            viewBufferPointer.read(offset, intBuffer, 0, size / 4)
            return intBuffer
        }
    }

    /**
     * Reads one native-order int. The range check needs offset + 4 <= size, so on a 64-byte
     * mapping the last valid offset is 60.
     */
    fun readInt(offset: Long): Int {
        validateRange("readInt", byteCount = 4L, offset = offset)

        lifecycleLock.read {
            val viewBufferPointer = requireMappedViewLocked("readInt(offset=$offset)")
            return viewBufferPointer.getInt(offset)
        }
    }

    fun writeInt(intToWrite: Int, offset: Long) {
        validateRange("writeInt", byteCount = 4L, offset = offset)

        // The read lock only excludes close, so this write is not ordered against other accesses
        // in this process or in other processes mapping the same name.
        lifecycleLock.read {
            val viewBufferPointer = requireMappedViewLocked("writeInt(intToWrite=$intToWrite, offset=$offset)")
            viewBufferPointer.setInt(offset, intToWrite)
        }
    }

    /**
     * The view is unmapped before the handle is closed. Each resource is released only if still
     * set and then nulled, so repeated calls, or the cleanup after a failed init, skip what was
     * never acquired. The results of UnmapViewOfFile and CloseHandle are ignored.
     */
    override fun close() {
        lifecycleLock.write {
            val view = mappedView
            if (!isNullPointer(view)) {
                Win32API.instance.UnmapViewOfFile(view!!)
            }
            mappedView = null

            val handle = mappingHandle
            if (!isNullHandle(handle)) {
                Win32API.instance.CloseHandle(handle!!)
            }
            mappingHandle = null
        }
    }

    private data class MappingResult(
        val handle: HANDLE,
        val alreadyExisted: Boolean
    )

    /**
     * Create-or-open mapping without any explicit security descriptor / DACL.
     * Also disambiguates common NULL-handle causes (ERROR_ACCESS_DENIED -> OpenFileMapping).
     */
    private fun createOrOpenMapping(name: String, size: Int): MappingResult {
        /**
         * Passing this as hFile makes Windows back the mapping with the system paging file instead
         * of a disk file.
         */
        val invalidHandleValue = HANDLE(Pointer.createConstant(-1L)) // INVALID_HANDLE_VALUE

        /**
         * The high size word is 0 and the low word is size, so the mapping holds exactly size
         * bytes. If a mapping with this name already exists, Windows returns a handle to that one.
         */
        val handle = Win32API.instance.CreateFileMapping(
            invalidHandleValue,
            null,
            DWORD(Kernel32.PAGE_READWRITE),
            DWORD(0),
            DWORD(size.toLong()),
            name
        )
        /**
         * The error is read right after the call, before any other Win32 call can overwrite it. On
         * success it tells a fresh mapping apart from an existing one.
         */
        val createError = Win32API.instance.GetLastError()

        if (!isNullHandle(handle)) {
            val alreadyExisted = (createError == WinError.ERROR_ALREADY_EXISTS)
            return MappingResult(handle = handle, alreadyExisted = alreadyExisted)
        }

        // CreateFileMapping failed; on access denied, try opening the existing mapping instead.
        if (createError == WinError.ERROR_ACCESS_DENIED) {
            // Opens with the same all-access rights that mapView later requests for the view.
            val openHandle = Win32API.instance.OpenFileMapping(
                Kernel32.FILE_MAP_ALL_ACCESS,
                false,
                name
            )
            if (!isNullHandle(openHandle)) {
                return MappingResult(handle = openHandle, alreadyExisted = true)
            }

            // The error is captured before the message is built, since formatting it makes further
            // native calls.
            val openError = Win32API.instance.GetLastError()
            throw SharedMemoryException(buildString {
                appendLine("SharedMemory init failed: CreateFileMapping returned NULL and OpenFileMapping also failed.")
                appendLine("name=$name size=$size pid=${ProcessHandle.current().pid()}")
                appendLine("CreateFileMapping error=$createError (${formatWin32Error(createError)})")
                appendLine("OpenFileMapping error=$openError (${formatWin32Error(openError)})")
                appendLine("Hint: this strongly suggests a permissions / ACL / integrity-level mismatch between the two processes.")
            })
        }

        throw SharedMemoryException(buildString {
            appendLine("SharedMemory init failed: CreateFileMapping returned NULL.")
            appendLine("name=$name size=$size pid=${ProcessHandle.current().pid()}")
            appendLine("error=$createError (${formatWin32Error(createError)})")
        })
    }

    /**
     * Maps size bytes from offset 0 of the mapping, and either returns a non-null pointer or
     * throws with the last error.
     */
    private fun mapView(mappingHandle: HANDLE, size: Int): Pointer {
        val view = Win32API.instance.MapViewOfFile(
            mappingHandle,
            Kernel32.FILE_MAP_ALL_ACCESS,
            DWORD(0),
            DWORD(0),
            DWORD(size.toLong())
        )

        if (!isNullPointer(view)) {
            return view!!
        }

        val error = Win32API.instance.GetLastError()
        throw SharedMemoryException(buildString {
            appendLine("SharedMemory init failed: MapViewOfFile returned NULL.")
            appendLine("name=$name size=$size pid=${ProcessHandle.current().pid()}")
            // mappingAlreadyExisted is already set at this point, because init assigns it before
            // calling mapView.
            appendLine("mappingHandle=${formatHandle(mappingHandle)} alreadyExisted=$mappingAlreadyExisted")
            appendLine("error=$error (${formatWin32Error(error)})")
            appendLine("Hint: common causes include address-space pressure, access mismatch, or a bad handle.")
        })
    }

    /**
     * Callers must hold lifecycleLock. A null or zero view means the object was closed or never
     * finished mapping.
     */
    private fun requireMappedViewLocked(operation: String): Pointer {
        val view = mappedView
        if (isNullPointer(view)) {
            throw SharedMemoryException(buildString {
                appendLine("SharedMemory is not mapped (closed or failed to initialize).")
                appendLine("operation=$operation")
                appendLine("name=$name size=$size pid=${ProcessHandle.current().pid()}")
                appendLine("mappingHandle=${mappingHandle?.let { formatHandle(it) } ?: "null"} alreadyExisted=$mappingAlreadyExisted")
            })
        }
        return view!!
    }

    /**
     * Requires that the range from offset up to offset + byteCount lies inside the mapping. For
     * example, offset 60 with byteCount 4 on size 64 gives end 64 and passes, while byteCount 8
     * gives 68 and throws.
     */
    private fun validateRange(operation: String, byteCount: Long, offset: Long) {
        if (offset < 0L) {
            throw SharedMemoryException("SharedMemory $operation: offset must be >= 0 (offset=$offset byteCount=$byteCount name=$name size=$size)")
        }
        if (byteCount < 0L) {
            throw SharedMemoryException("SharedMemory $operation: byteCount must be >= 0 (offset=$offset byteCount=$byteCount name=$name size=$size)")
        }

        val end = offset + byteCount
        // Both values are non-negative here, so an addition past Long.MAX_VALUE wraps to a
        // negative end below offset.
        if (end < offset) { // overflow
            throw SharedMemoryException("SharedMemory $operation: offset+byteCount overflow (offset=$offset byteCount=$byteCount name=$name size=$size)")
        }
        if (end > size.toLong()) {
            throw SharedMemoryException("SharedMemory $operation: range exceeds mapping size (offset=$offset byteCount=$byteCount end=$end mappingSize=$size name=$name)")
        }
    }

    /**
     * Both a Kotlin null and a handle whose native value is 0 count as null, because
     * CreateFileMapping and OpenFileMapping signal failure with a zero handle.
     */
    private fun isNullHandle(handle: HANDLE?): Boolean {
        if (handle == null) return true
        return Pointer.nativeValue(handle.pointer) == 0L
    }

    private fun isNullPointer(pointer: Pointer?): Boolean {
        if (pointer == null) return true
        return Pointer.nativeValue(pointer) == 0L
    }

    private fun formatHandle(handle: HANDLE): String {
        // toULong prints negative native values as unsigned hex instead of with a minus sign.
        return "0x${Pointer.nativeValue(handle.pointer).toULong().toString(16)}"
    }

    /**
     * Code 0 gets fixed text. Otherwise the system message is trimmed, and if formatting itself
     * fails, that failure is described in the text instead of replacing the original error.
     */
    private fun formatWin32Error(errorCode: Int): String {
        if (errorCode == 0) return "The operation completed successfully."
        return runCatching {
            Kernel32Util.formatMessageFromLastErrorCode(errorCode).trim()
        }.getOrElse {
            "FormatMessage failed: ${it::class.java.simpleName}: ${it.message}"
        }
    }

    /**
     * Thrown for Win32 failures, bad ranges and access after close. Argument checks done with
     * require throw IllegalArgumentException instead.
     */
    class SharedMemoryException(message: String) : RuntimeException(message)
}
