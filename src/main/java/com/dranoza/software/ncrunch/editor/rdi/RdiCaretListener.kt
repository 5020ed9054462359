/*
 * Reacts to each caret move in an editor. When the caret falls over a hand-cursor element listed
 * on the editor reference, the caret colour is made fully transparent. The scheme's previous
 * colour is saved and restored once the caret leaves. Every move is also sent to the nCrunch
 * model's caretChanged signal, with logical line and column plus screen coordinates, whenever the
 * editor's project has a solution.
 */
package com.dranoza.software.ncrunch.editor.rdi

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.EditorColors
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rider.projectView.solution
import com.dranoza.software.ncrunch.editor.EditorReference
import com.dranoza.software.ncrunch.model.EditorCaretChange
import com.dranoza.software.ncrunch.model.NCrunchForRiderModel
import com.dranoza.software.ncrunch.model.nCrunchForRiderModel
import java.awt.Color
import java.util.UUID

class RdiCaretListener(private val editorReference: EditorReference): CaretListener {

    /**
     * Null means the caret is shown. A non-null value is the colour to restore, saved only on the
     * first hidden move so that later moves under a button never save the transparent colour.
     */
    var originalCaretColor: Color? = null

    override fun caretPositionChanged(event: CaretEvent) {
        val caret = event.caret

        if (isCaretUnderButton(caret, editorReference.rdiElementInfoList)) {
            if (originalCaretColor == null) {
                originalCaretColor = event.editor.colorsScheme.getColor(EditorColors.CARET_COLOR)
            }

            event.editor.colorsScheme.setColor(EditorColors.CARET_COLOR, Color(0, 0, 0, 0))
        }
        else if (originalCaretColor != null) {
            event.editor.colorsScheme.setColor(EditorColors.CARET_COLOR, originalCaretColor)
            originalCaretColor = null
        }

        event.editor.project?.solution?.let { sendCaretToNcrunch(caret, event.editor, editorReference.editorGuid, it.nCrunchForRiderModel) }
    }

    private fun isCaretUnderButton(caret: Caret, elementInfoList: List<RdiUIElementInfo>): Boolean {
        val caretPos = caret.editor.visualPositionToXY(caret.visualPosition)
        val lineHeight = caret.editor.lineHeight

        for (el in elementInfoList) {
            // The y band starts one line height above the element, with both ends of x and y
            // inclusive: for example, el.y 100, height 20 and line height 16 accept caret y from
            // 84 to 120.
            if(el.isHand && caretPos.x >= el.x && caretPos.x <= (el.x + el.width) && caretPos.y >= el.y - lineHeight && caretPos.y <= el.y + el.height)
                return true
        }

        return false
    }

    companion object {
        fun sendCaretToNcrunch(caret: Caret, editor: Editor, editorGuid: UUID, nCrunchForRiderModel: NCrunchForRiderModel) {
            val position = caret.logicalPosition
            // Converts the caret's point in the content component into screen coordinates.
            val caretPos = RelativePoint(editor.contentComponent, editor.visualPositionToXY(caret.visualPosition)).screenPoint

            nCrunchForRiderModel.caretChanged.fire(EditorCaretChange(editorGuid, position.line, position.column, caretPos.x, caretPos.y))
        }
    }
}
