/*
 * Carries an x and y pair of Ints as an immutable record, which RdiMouseEvent uses for its
 * location. The companion marshaller writes x, then y, as two Ints, and reads them back in the
 * same order. print shows both values indented inside the type name.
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

/**Location of a mouse event*/
data class RdiMouseEventPoint (
        val x: Int,
        val y: Int
) : IPrintable {
    //companion
    
    companion object : IMarshaller<RdiMouseEventPoint> {
        override val _type: KClass<RdiMouseEventPoint> = RdiMouseEventPoint::class
        override val id: RdId get() = RdId(-3315165399933652585)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdiMouseEventPoint  {
            // Both fields are plain Ints, so swapping these two reads would still succeed but
            // would silently exchange x and y.
            val x = buffer.readInt()
            val y = buffer.readInt()
            return RdiMouseEventPoint(x, y)
        }
        
        /**
         * This order must match read above. For example, point (3, 7) is written as 3 then 7, and
         * is read back as x=3, y=7.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdiMouseEventPoint)  {
            buffer.writeInt(value.x)
            buffer.writeInt(value.y)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("RdiMouseEventPoint (")
        printer.indent {
            print("x = "); x.print(printer); println()
            print("y = "); y.print(printer); println()
        }
        printer.print(")")
    }
}
