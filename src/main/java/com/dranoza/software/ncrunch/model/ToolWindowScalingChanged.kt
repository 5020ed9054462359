/*
 * Carries a tool window's new scale factor together with a width and height as an immutable value
 * that the rd framework can serialize. The companion marshaller writes the name, scale, width and
 * height in that order and reads them back identically. Equality and hashing use all four fields,
 * and print renders them as an indented block.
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

data class ToolWindowScalingChanged (
    val windowName: String,
    val scale: Double,
    val width: Int,
    val height: Int
) : IPrintable {
    
    companion object : IMarshaller<ToolWindowScalingChanged> {
        override val _type: KClass<ToolWindowScalingChanged> = ToolWindowScalingChanged::class
        override val id: RdId get() = RdId(-3970621019214181848L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ToolWindowScalingChanged {
            val windowName = buffer.readString()
            // scale is read with readDouble to match writeDouble below; a mismatched read type on
            // either side shifts width and height onto the wrong bytes.
            val scale = buffer.readDouble()
            val width = buffer.readInt()
            val height = buffer.readInt()
            return ToolWindowScalingChanged(windowName, scale, width, height)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ToolWindowScalingChanged)  {
            buffer.writeString(value.windowName)
            buffer.writeDouble(value.scale)
            buffer.writeInt(value.width)
            buffer.writeInt(value.height)
        }
        
        
    }
    //equals trivial
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        
        other as ToolWindowScalingChanged
        
        if (windowName != other.windowName) return false
        if (scale != other.scale) return false
        if (width != other.width) return false
        if (height != other.height) return false
        
        return true
    }
    //hash code trivial
    override fun hashCode(): Int  {
        // Worked example: with a windowName hash of 0, scale 0.0 (hash 0), width 2 and height 3, r
        // goes 0, 0, 2, then 2*31+3 = 65.
        var __r = 0
        __r = __r*31 + windowName.hashCode()
        __r = __r*31 + scale.hashCode()
        __r = __r*31 + width.hashCode()
        __r = __r*31 + height.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // The output opens with the class name and a parenthesis on its own line, lists each field
        // as "name = value" inside an indented block, and ends with a closing parenthesis without
        // a trailing newline.
        printer.println("ToolWindowScalingChanged (")
        printer.indent {
            print("windowName = "); windowName.print(printer); println()
            print("scale = "); scale.print(printer); println()
            print("width = "); width.print(printer); println()
            print("height = "); height.print(printer); println()
        }
        printer.print(")")
    }
}
