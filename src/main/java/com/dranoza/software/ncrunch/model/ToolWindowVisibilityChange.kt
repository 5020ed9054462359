/*
 * Signals that a named tool window was shown or hidden, as a two-field value that the rd framework
 * can serialize. Here the bool comes first on the wire: write emits isVisible and then windowName,
 * and read must consume them in that same order. Equality, hashing and printing follow the same
 * two fields.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class ToolWindowVisibilityChange (
    val isVisible: Boolean,
    val windowName: String
) : IPrintable {
    
    companion object : IMarshaller<ToolWindowVisibilityChange> {
        override val _type: KClass<ToolWindowVisibilityChange> = ToolWindowVisibilityChange::class
        override val id: RdId get() = RdId(3733577955783064477L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ToolWindowVisibilityChange {
            // The bool has to be read before the string because write emits it first; reading the
            // string first would misparse the stream.
            val isVisible = buffer.readBool()
            val windowName = buffer.readString()
            return ToolWindowVisibilityChange(isVisible, windowName)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ToolWindowVisibilityChange)  {
            buffer.writeBool(value.isVisible)
            buffer.writeString(value.windowName)
        }
        
        
    }
    //equals trivial
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        
        other as ToolWindowVisibilityChange
        
        // Both fields must match; the same name with a different visibility counts as a different
        // value.
        if (isVisible != other.isVisible) return false
        if (windowName != other.windowName) return false
        
        return true
    }
    //hash code trivial
    override fun hashCode(): Int  {
        // With isVisible true (hash 1231), r becomes 1231 and then 1231*31 + the windowName hash,
        // which is 38161 plus that hash.
        var __r = 0
        __r = __r*31 + isVisible.hashCode()
        __r = __r*31 + windowName.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ToolWindowVisibilityChange (")
        printer.indent {
            // Fields print in the same order in which they are serialized.
            print("isVisible = "); isVisible.print(printer); println()
            print("windowName = "); windowName.print(printer); println()
        }
        printer.print(")")
    }
}
