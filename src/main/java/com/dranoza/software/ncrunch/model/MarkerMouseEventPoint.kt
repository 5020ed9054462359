/*
 * Holds an x and y integer pair and marshals it as two ints, x first. The print method gives an
 * indented, field-by-field view. MarkerMouseEvent embeds two of these by calling read and write
 * directly.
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

data class MarkerMouseEventPoint (
    val x: Int,
    val y: Int
) : IPrintable {
    //companion
    
    companion object : IMarshaller<MarkerMouseEventPoint> {
        override val _type: KClass<MarkerMouseEventPoint> = MarkerMouseEventPoint::class
        override val id: RdId get() = RdId(-7389853288129174610L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MarkerMouseEventPoint  {
            // x must be read before y to mirror write. Swapping either side silently transposes
            // the coordinates, because both are plain ints and no error is raised.
            val x_ = buffer.readInt()
            val y_ = buffer.readInt()
            return MarkerMouseEventPoint(x_, y_)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MarkerMouseEventPoint)  {
            buffer.writeInt(value.x)
            buffer.writeInt(value.y)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        // For x = 3 and y = 4, the output is this header, indented "x = 3" and "y = 4" lines, then
        // a closing parenthesis with no trailing newline.
        printer.println("MarkerMouseEventPoint (")
        printer.indent {
            print("x = "); x.print(printer); println()
            print("y = "); y.print(printer); println()
        }
        printer.print(")")
    }
}
