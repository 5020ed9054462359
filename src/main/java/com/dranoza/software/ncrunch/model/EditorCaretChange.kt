/*
 * Describes a caret position in one editor, identified by a UUID, as a line, a column and x and y
 * values, and moves it through an rd buffer via the companion marshaller. read and write handle
 * the GUID first and then four ints in declaration order, so both must change together. Value
 * equality, hashing and pretty printing cover all five fields.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readGuid
import com.jetbrains.rd.framework.writeGuid
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.UUID
import kotlin.reflect.KClass

data class EditorCaretChange (
    val editorGuid : UUID,
    val line : Int,
    val column : Int,
    val x : Int,
    val y : Int
) : IPrintable {
    companion object : IMarshaller<EditorCaretChange> {
        override val _type: KClass<EditorCaretChange> = EditorCaretChange::class
        
        /**
         * Fixed wire id for this type, which the peer must share to decode these messages.
         */
        override val id: RdId get() = RdId(2567570080490475923L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): EditorCaretChange  {
            val editorGuid = buffer.readGuid()
            val line = buffer.readInt()
            val column = buffer.readInt()
            val x = buffer.readInt()
            val y = buffer.readInt()
            return EditorCaretChange(editorGuid, line, column, x, y)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditorCaretChange)  {
            buffer.writeGuid(value.editorGuid)
            buffer.writeInt(value.line)
            buffer.writeInt(value.column)
            buffer.writeInt(value.x)
            buffer.writeInt(value.y)
        }
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // An exact class match is required, so null or any other type returns false.
        if (other == null || other.javaClass != javaClass) return false
        
        other as EditorCaretChange
        
        if (editorGuid != other.editorGuid) return false
        if (line != other.line) return false
        if (column != other.column) return false
        if (x != other.x) return false
        if (y != other.y) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + editorGuid.hashCode()
        __r = __r*31 + line.hashCode()
        __r = __r*31 + column.hashCode()
        __r = __r*31 + x.hashCode()
        __r = __r*31 + y.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("EditorCaretChange (")
        printer.indent {
            print("editorGuid = "); editorGuid.print(printer); println()
            print("line = "); line.print(printer); println()
            print("column = "); column.print(printer); println()
            print("x = "); x.print(printer); println()
            print("y = "); y.print(printer); println()
        }
        printer.print(")")
    }
}
