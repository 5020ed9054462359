/*
 * Marshals a record of a path string and a line number, writing the string and then the int and
 * reading them back in that order. The print method shows both fields in an indented block.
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

data class MarkerMouseLeaveEvent (
    val path: String,
    val line: Int
) : IPrintable {
    //companion
    
    companion object : IMarshaller<MarkerMouseLeaveEvent> {
        override val _type: KClass<MarkerMouseLeaveEvent> = MarkerMouseLeaveEvent::class
        override val id: RdId get() = RdId(-7389682813311504709L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MarkerMouseLeaveEvent  {
            // The string is read first because write emits it first. The int that follows starts
            // right after the string's encoded bytes, so the read and write orders must stay in
            // step.
            val path_ = buffer.readString()
            val line_ = buffer.readInt()
            return MarkerMouseLeaveEvent(path_, line_)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MarkerMouseLeaveEvent)  {
            buffer.writeString(value.path)
            buffer.writeInt(value.line)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("MarkerMouseLeaveEvent (")
        printer.indent {
            // The field labels printed here are literal text, so renaming a property leaves its
            // label unchanged unless it is edited here too.
            print("path = "); path.print(printer); println()
            print("line = "); line.print(printer); println()
        }
        printer.print(")")
    }
}
