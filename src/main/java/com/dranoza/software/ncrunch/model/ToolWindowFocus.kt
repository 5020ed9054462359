/*
 * Holds one tool window's focus state (its name, whether it is focused, a parent pointer value and
 * whether it floats) as an immutable value that the rd framework can serialize. The companion
 * object is the marshaller. write puts the four fields into the buffer in declaration order, and
 * read takes them back in that same order, so the two methods must change together or the fields
 * will be read misaligned. Equality, hashing and pretty printing all cover the same four fields.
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

data class ToolWindowFocus (
    val windowName: String,
    val focused: Boolean,
    val parentPointer: Long,
    val floating: Boolean
) : IPrintable {
    
    /**
     * The companion doubles as the marshaller, so the class object itself can be passed wherever
     * an IMarshaller<ToolWindowFocus> is expected.
     */
    companion object : IMarshaller<ToolWindowFocus> {
        override val _type: KClass<ToolWindowFocus> = ToolWindowFocus::class
        override val id: RdId get() = RdId(-5324531156607664771L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ToolWindowFocus {
            // The reads run string, bool, long, bool, exactly mirroring write below; reordering
            // either side alone breaks decoding.
            val windowName = buffer.readString()
            val focused = buffer.readBool()
            val parentPointer = buffer.readLong()
            val floating = buffer.readBool()
            return ToolWindowFocus(windowName, focused, parentPointer, floating)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ToolWindowFocus)  {
            buffer.writeString(value.windowName)
            buffer.writeBool(value.focused)
            buffer.writeLong(value.parentPointer)
            buffer.writeBool(value.floating)
        }
        
        
    }
    //equals trivial
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Comparing javaClass rejects every object of any other class before the cast below.
        if (other == null || other.javaClass != javaClass) return false
        
        other as ToolWindowFocus
        
        if (windowName != other.windowName) return false
        if (focused != other.focused) return false
        if (parentPointer != other.parentPointer) return false
        if (floating != other.floating) return false
        
        return true
    }
    //hash code trivial
    override fun hashCode(): Int  {
        // Each field folds in as r*31 + hash. With a windowName hash of 5, focused true (1231),
        // parentPointer 0 (hash 0) and floating false (1237), r goes 5, 1386, 42966, 1333183;
        // larger values wrap silently in Int arithmetic.
        var __r = 0
        __r = __r*31 + windowName.hashCode()
        __r = __r*31 + focused.hashCode()
        __r = __r*31 + parentPointer.hashCode()
        __r = __r*31 + floating.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ToolWindowFocus (")
        printer.indent {
            print("windowName = "); windowName.print(printer); println()
            print("focused = "); focused.print(printer); println()
            print("parentPointer = "); parentPointer.print(printer); println()
            print("floating = "); floating.print(printer); println()
        }
        printer.print(")")
    }
}
