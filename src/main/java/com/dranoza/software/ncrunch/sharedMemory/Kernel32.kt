/*
 * Declares the kernel32 functions and constants that JNA binds with the stdcall convention: named
 * file mappings and their views, handle closing, events and waits, and the last-error code.
 * SharedMemory reaches these calls through the loaded Win32API instance, using the mapping, view,
 * close and error functions, with the constants supplying protection and access flags.
 */
package com.dranoza.software.ncrunch.sharedMemory

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef.DWORD
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.win32.StdCallLibrary

interface Kernel32 : StdCallLibrary {
    companion object {
        /**
         * This value is kept as a Long rather than a DWORD, so callers wrap it back in a DWORD
         * before passing it as flProtect.
         */
        val PAGE_READWRITE = DWORD(0x04).toLong()
        val FILE_MAP_ALL_ACCESS = DWORD(0x0F001F)
        val FILE_MAP_READ = DWORD(0x04)
        val FILE_MAP_WRITE = DWORD(0x02)

        val EVENT_ALL_ACCESS = DWORD(0x1F0003L)

        val WAIT_OBJECT_0 = DWORD(0x00000000)
        val WAIT_TIMEOUT = DWORD(0x00000102)
    }

    fun CreateFileMapping(
        hFile: HANDLE,
        lpFileMappingAttributes: Pointer?,
        flProtect: DWORD,
        dwMaximumSizeHigh: DWORD,
        dwMaximumSizeLow: DWORD,
        lpName: String
    ): HANDLE

    fun OpenFileMapping(dwDesiredAccess: DWORD, bInheritHandle: Boolean, lpName: String): HANDLE

    fun MapViewOfFile(
        hFileMappingObject: HANDLE, dwDesiredAccess: DWORD,
        dwFileOffsetHigh: DWORD, dwFileOffsetLow: DWORD, dwNumberOfBytesToMap: DWORD
    ): Pointer?

    fun UnmapViewOfFile(lpBaseAddress: Pointer): Boolean

    fun CloseHandle(hObject: HANDLE): Boolean

    fun CreateEvent(lpEventAttributes: Pointer?, bManualReset: Boolean, bInitialState: Boolean, lpName: String?): HANDLE

    fun SetEvent(hEvent: HANDLE): Boolean

    fun ResetEvent(hEvent: HANDLE): Boolean

    fun WaitForSingleObject(hHandle: HANDLE, dwMilliseconds: Int): DWORD

    fun GetLastError(): Int
}
