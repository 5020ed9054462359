/*
 * Describes a rectangle by position and size, whether the mouse should be captured inside it, and
 * which MouseCursorType to show, as a value the rd protocol carries between processes. The
 * companion marshaller writes the four doubles, the flag and the enum in that order, and reads
 * them back in the same order. Read and write must therefore always change together and match the
 * other side. equals compares all six fields, hashCode folds them with a 31 multiplier, and print
 * renders them one per indented line.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class ElementInfo(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double,
    val shouldCaptureMouse: Boolean,
    val cursor: MouseCursorType
) : IPrintable {
    //companion
    
    companion object : IMarshaller<ElementInfo> {
        override val _type: KClass<ElementInfo> = ElementInfo::class
        /**
         * Returns a fresh RdId on each call, but always from the same constant, so this type's
         * identity stays fixed for the serializers.
         */
        override val id: RdId get() = RdId(542260125792929719)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ElementInfo  {
            val x = buffer.readDouble()
            val y = buffer.readDouble()
            val width = buffer.readDouble()
            val height = buffer.readDouble()
            val shouldCaptureMouse = buffer.readBool()
            // The cursor is decoded with the rd enum helper, so both sides need the same
            // MouseCursorType definition for the value to map to the same constant.
            val cursor = buffer.readEnum<MouseCursorType>()
            return ElementInfo(x, y, width, height, shouldCaptureMouse, cursor)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ElementInfo)  {
            buffer.writeDouble(value.x)
            buffer.writeDouble(value.y)
            buffer.writeDouble(value.width)
            buffer.writeDouble(value.height)
            buffer.writeBool(value.shouldCaptureMouse)
            buffer.writeEnum(value.cursor)
        }
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // The exact class comparison means only another ElementInfo can be equal. Null or any
        // other type returns false before the cast below runs.
        if (other == null || other::class != this::class) return false
        
        other as ElementInfo
        
        if (x != other.x) return false
        if (y != other.y) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (shouldCaptureMouse != other.shouldCaptureMouse) return false
        if (cursor != other.cursor) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Each field's hash is added after multiplying the total so far by 31. Field order
        // therefore affects the result, and overflow wraps around silently.
        var __r = 0
        __r = __r*31 + x.hashCode()
        __r = __r*31 + y.hashCode()
        __r = __r*31 + width.hashCode()
        __r = __r*31 + height.hashCode()
        __r = __r*31 + shouldCaptureMouse.hashCode()
        __r = __r*31 + cursor.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("ElementInfo (")
        printer.indent {
            print("x = "); x.print(printer); println()
            print("y = "); y.print(printer); println()
            print("width = "); width.print(printer); println()
            print("height = "); height.print(printer); println()
            print("shouldCaptureMouse = "); shouldCaptureMouse.print(printer); println()
            print("cursor = "); cursor.print(printer); println()
        }
        printer.print(")")
    }
}
