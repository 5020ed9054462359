/*
 * Carries a window name paired with a long pointer value across an rd protocol connection. The
 * companion object is the marshaller: write puts pointer and then windowName into the buffer, and
 * read takes them back in that same order, so both sides must agree on field order and types.
 * Equality and hashing cover both fields, and print renders the value through PrettyPrinter.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class BindToolWindow (
    val pointer: Long,
    val windowName: String
) : IPrintable {
    
    companion object : IMarshaller<BindToolWindow> {
        override val _type: KClass<BindToolWindow> = BindToolWindow::class
        /**
         * Type identifier for this marshaller in the rd serializers; the reading side must know
         * this same value to decode the type.
         */
        override val id: RdId get() = RdId(-6484201111617476936)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BindToolWindow  {
            // Read order mirrors write: a long first, then a string; reordering only one side
            // would misread the stream.
            val pointer = buffer.readLong()
            val windowName = buffer.readString()
            return BindToolWindow(pointer, windowName)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BindToolWindow)  {
            buffer.writeLong(value.pointer)
            buffer.writeString(value.windowName)
        }
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as BindToolWindow
        
        if (pointer != other.pointer) return false
        if (windowName != other.windowName) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + pointer.hashCode()
        __r = __r*31 + windowName.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("BindToolWindow (")
        printer.indent {
            print("pointer = "); pointer.print(printer); println()
            print("windowName = "); windowName.print(printer); println()
        }
        printer.print(")")
    }
}
