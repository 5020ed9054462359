/*
 * Mirrors editor mouse activity into a ring of fixed-size records in named shared memory and
 * signals a named Win32 event per record, both named from the editor GUID. It also sets the editor
 * cursor from the RDI element rectangles held by EditorReference. Moves are written only from the
 * editor component with the overlay active. Presses, drags and releases are written only over an
 * active RDI canvas. sendRdiMouseEvent and mouseExited fill a record, then
 * finalizeSharedMemoryRecord publishes its offset, advances currentWriteIndex and signals the
 * event.
 */
package com.dranoza.software.ncrunch.editor.rdi

import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.event.EditorMouseListener
import com.intellij.openapi.editor.event.EditorMouseMotionListener
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.dranoza.software.ncrunch.editor.EditorReference
import com.dranoza.software.ncrunch.model.RdiMouseButtonState
import com.dranoza.software.ncrunch.sharedMemory.SharedMemory
import com.dranoza.software.ncrunch.sharedMemory.Win32API
import com.sun.jna.platform.win32.WinNT
import java.awt.Cursor
import java.io.Closeable

class RdiMouseListener(
    private val editorReference: EditorReference,
) : EditorMouseMotionListener, EditorMouseListener, Closeable {
    // Shared memory layout: an int holding the last written record offset, followed by a ring of
    // fixed-size records (x, y, button, button state, is-leave, is-move), each field relative to the record start.
    private val memoryMapButton = 8L
    private val memoryMapButtonState = 20L
    private val memoryMapIsLeave = 24L
    private val memoryMapIsMove = 28L
    /**
     * Derived from the last field offset, 28 + 4 = 32 bytes, so a field added after is-move must
     * also change this sum.
     */
    private val memoryMapRecordSize = memoryMapIsMove + 4
    private val memoryMapNumberOfRecords = 10000L
    private val memoryMapX = 0L
    private val memoryMapY = 4L
    private val memoryMapWriteIndexPosition = 0L

    private val memoryMapStart = memoryMapX + 4
    /**
     * 4 header bytes plus 10000 records of 32 bytes gives 320004 bytes.
     */
    private val memoryMapSize = (memoryMapStart + memoryMapRecordSize * memoryMapNumberOfRecords).toInt()

    /**
     * Start offset of the next record: it begins at 4, just past the header, and stays 4 plus a
     * multiple of 32.
     */
    private var currentWriteIndex = memoryMapStart

    private val sharedMemory: SharedMemory =
        SharedMemory("${editorReference.editorGuid}-mouse-events", memoryMapSize)

    /**
     * Auto-reset event (second argument false), starting unsignalled; SetEvent is called once for
     * each record written.
     */
    private val waitHandle: WinNT.HANDLE = Win32API.instance
        .CreateEvent(
            null, false, false, "${editorReference.editorGuid}-mouse-events-EventWaitHandle"
        )

    /**
     * Held as single instances because handlers compare the editor's cursor against textCursor, so
     * the same object must be assigned and compared.
     */
    private val handCursor = Cursor(Cursor.HAND_CURSOR)
    private val textCursor = Cursor(Cursor.TEXT_CURSOR)
    private val defaultCursor = Cursor(Cursor.DEFAULT_CURSOR)

    override fun close() {
        sharedMemory.close()
        Win32API.instance.CloseHandle(waitHandle)
    }

    override fun mouseMoved(e: EditorMouseEvent) {
        // Outside the editor component or with the overlay off, nothing goes to shared memory; the
        // cursor reverts to text.
        if (isNotOverEditor(e) || !editorReference.rdiOverlayActive) {
            setCursorStyle(e, false)
            editorReference.addRdiMouseEvent(e.mouseEvent.x, e.mouseEvent.y)
            super.mouseMoved(e)
            return
        }

        // Button 0 is MouseEvent.NOBUTTON, so a plain move is stored as None and a move with a
        // button as Pressed.
        sendRdiMouseEvent(
            e,
            if (e.mouseEvent.button == 0) RdiMouseButtonState.None else RdiMouseButtonState.Pressed,
            true,
            e.mouseEvent.button
        )

        // Canvas elements are excluded here, so a bare canvas area keeps the text cursor.
        val elementsUnderCursor = mouseLocationWithRespectToZIndex(e)

        if (elementsUnderCursor.isEmpty()) {
            setCursorStyle(e, false)
            editorReference.addRdiMouseEvent(e.mouseEvent.x, e.mouseEvent.y, true)
            super.mouseMoved(e)
            return
        }

        // This path only sets hand or default, so the last addRdiMouseEvent argument below is
        // true.
        setCursorStyle(e, checkHandElement(elementsUnderCursor), true)
        editorReference.addRdiMouseEvent(
            e.mouseEvent.x,
            e.mouseEvent.y,
            true,
            e.editor.contentComponent.cursor != textCursor
        )
        super.mouseMoved(e)
    }

    private fun checkHandElement(elementsUnderCursor: List<RdiUIElementInfo>): Boolean {
        // On tied zIndex, maxByOrNull keeps the first element in list order; an empty list gives
        // null and so false.
        val topElement = elementsUnderCursor.maxByOrNull { it.zIndex }
        return topElement?.isHand ?: false
    }

    /**
     * Hand wins whenever isHand is true; default applies only over an element without hand;
     * everything else gets text.
     */
    private fun setCursorStyle(e: EditorMouseEvent, isHand: Boolean, isOverRDIElement: Boolean = false) {
        if (isOverRDIElement && !isHand) {
            e.editor.contentComponent.cursor = defaultCursor
        } else {
            e.editor.contentComponent.cursor = if (isHand) handCursor else textCursor
        }

    }

    private fun mouseLocationWithRespectToZIndex(e: EditorMouseEvent): List<RdiUIElementInfo> {
        return editorReference.rdiElementInfoList.filter {
            // Bounds are inclusive: an element at x 10 with width 20 matches pointer x from 10
            // through 30.
            e.mouseEvent.x >= it.x &&
                    e.mouseEvent.x <= it.x + it.width &&
                    e.mouseEvent.y >= it.y &&
                    e.mouseEvent.y <= it.y + it.height &&
                    !it.isCanvas
        }
    }

    override fun mouseDragged(e: EditorMouseEvent) {
        if (isNotOverEditor(e) || !mouseIsOverRdiCanvas(e)) {
            super.mouseClicked(e)
            return
        }
        // The button is fixed at 1 and isMove is true, unlike the press record, which carries the
        // event's button and isMove false.
        sendRdiMouseEvent(e, RdiMouseButtonState.Pressed, true, 1)
        editorReference.addRdiMouseEvent(
            e.mouseEvent.x,
            e.mouseEvent.y,
            true,
            e.editor.contentComponent.cursor != textCursor
        )
        // The editor loses the event only when a non-canvas element is also under the pointer; on
        // bare canvas it still sees it.
        if (mouseIsOverRdiElement(e)) e.consume()
    }

    override fun mousePressed(e: EditorMouseEvent) {
        if (isNotOverEditor(e) || !mouseIsOverRdiCanvas(e)) {
            super.mouseClicked(e)
            return
        }
        sendRdiMouseEvent(e, RdiMouseButtonState.Pressed, false, e.mouseEvent.button)
        editorReference.addRdiMouseEvent(
            e.mouseEvent.x,
            e.mouseEvent.y,
            true,
            e.editor.contentComponent.cursor != textCursor
        )
        if (mouseIsOverRdiElement(e)) e.consume()
    }

    private fun sendRdiMouseEvent(
        e: EditorMouseEvent,
        rdiMouseButtonState: RdiMouseButtonState,
        isMove: Boolean,
        mouseButton: Int
    ) {
        sharedMemory.writeInt(e.mouseEvent.x, memoryMapX + currentWriteIndex)
        sharedMemory.writeInt(e.mouseEvent.y, memoryMapY + currentWriteIndex)
        sharedMemory.writeInt(mouseButton, memoryMapButton + currentWriteIndex)
        // The stored value is the enum ordinal, so reordering RdiMouseButtonState constants
        // changes what readers of the mapping get.
        sharedMemory.writeInt(rdiMouseButtonState.ordinal, memoryMapButtonState + currentWriteIndex)
        // Only mouseExited sets the leave flag to 1.
        sharedMemory.writeInt(0, memoryMapIsLeave + currentWriteIndex)
        sharedMemory.writeInt(if (isMove) 1 else 0, memoryMapIsMove + currentWriteIndex)
        finalizeSharedMemoryRecord()
    }

    private fun finalizeSharedMemoryRecord() {
        // The header receives the start of the record just filled, written after all six fields.
        sharedMemory.writeInt(currentWriteIndex.toInt(), memoryMapWriteIndexPosition)
        currentWriteIndex += memoryMapRecordSize
        // The last record starts at 4 + 32 × 9999 = 319972; advancing gives 320004, equal to the
        // size, so writing resumes at 4 over the oldest record.
        if (currentWriteIndex >= memoryMapSize) currentWriteIndex = memoryMapStart;
        Win32API.instance.SetEvent(waitHandle)
    }

    override fun mouseReleased(e: EditorMouseEvent) {
        if (isNotOverEditor(e) || !mouseIsOverRdiCanvas(e)) {
            editorReference.addRdiMouseEvent(e.mouseEvent.x, e.mouseEvent.y)
            super.mouseReleased(e)
            return
        }
        sendRdiMouseEvent(e, RdiMouseButtonState.Released, false, e.mouseEvent.button)
        editorReference.addRdiMouseEvent(e.mouseEvent.x, e.mouseEvent.y, true)
        if (mouseIsOverRdiElement(e)) e.consume()
    }

    override fun mouseExited(event: EditorMouseEvent) {
        // Written with no editor or overlay check, so each exit yields a record with zeroed
        // position, button and state and the leave flag set.
        sharedMemory.writeInt(0, memoryMapX + currentWriteIndex)
        sharedMemory.writeInt(0, memoryMapY + currentWriteIndex)
        sharedMemory.writeInt(0, memoryMapButton + currentWriteIndex)
        sharedMemory.writeInt(0, memoryMapButtonState + currentWriteIndex)
        sharedMemory.writeInt(1, memoryMapIsLeave + currentWriteIndex)
        sharedMemory.writeInt(0, memoryMapIsMove + currentWriteIndex)
        finalizeSharedMemoryRecord()
        super.mouseExited(event)
    }

    private fun mouseIsOverRdiElement(e: EditorMouseEvent): Boolean {
        return editorReference.rdiElementInfoList.any {
            // The overlay flag is tested per element, so an inactive overlay or an empty list both
            // give false.
            editorReference.rdiOverlayActive &&
                    !it.isCanvas &&
                    e.mouseEvent.x >= it.x &&
                    e.mouseEvent.x <= it.x + it.width &&
                    e.mouseEvent.y >= it.y &&
                    e.mouseEvent.y <= it.y + it.height
        }
    }

    private fun mouseIsOverRdiCanvas(e: EditorMouseEvent): Boolean {
        return editorReference.rdiElementInfoList.any {
            editorReference.rdiOverlayActive &&
                    it.isCanvas &&
                    e.mouseEvent.x >= it.x &&
                    e.mouseEvent.x <= it.x + it.width &&
                    e.mouseEvent.y >= it.y &&
                    e.mouseEvent.y <= it.y + it.height
        }
    }

    /**
     * True when the source is null or anything other than the editor's content component
     * implementation.
     */
    private fun isNotOverEditor(e: EditorMouseEvent) =
        e.mouseEvent.component == null || e.mouseEvent.component !is EditorComponentImpl
}
