/*
 * Serializes an event record made of a document path, a line number, a long handle, two points and
 * a button code, and prints it in readable form. The companion is the marshaller. Its write method
 * emits the fields in declaration order, and its read method consumes them in that same order.
 * Both methods pass each point to MarkerMouseEventPoint's marshaller. The print method renders the
 * record as a nested, indented block.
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

data class MarkerMouseEvent (
    val documentFilePath: String,
    val line: Int,
    val handle: Long,
    val locationOnScreen: MarkerMouseEventPoint,
    val locationOnMarker: MarkerMouseEventPoint,
    val button: Int
) : IPrintable {
    //companion
    
    companion object : IMarshaller<MarkerMouseEvent> {
        override val _type: KClass<MarkerMouseEvent> = MarkerMouseEvent::class
        /**
         * The type identifier is rebuilt from a fixed constant on every access, so changing the
         * constant changes the identifier this type is known by to the serializers.
         */
        override val id: RdId get() = RdId(2638501678924043010L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MarkerMouseEvent  {
            // Fields are read in exactly the order write emits them: string, int, long, point,
            // point, int. Reordering either side shifts every later field and corrupts the decode.
            val documentFilePath_ = buffer.readString()
            val line_ = buffer.readInt()
            val handle_ = buffer.readLong()
            // Points are inlined with no null marker, so both locations are always present on the
            // wire and can never be null after reading.
            val locationOnScreen_ = MarkerMouseEventPoint.read(ctx, buffer)
            val locationOnMarker_ = MarkerMouseEventPoint.read(ctx, buffer)
            val button_ = buffer.readInt()
            return MarkerMouseEvent(documentFilePath_, line_, handle_, locationOnScreen_, locationOnMarker_, button_)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MarkerMouseEvent)  {
            buffer.writeString(value.documentFilePath)
            buffer.writeInt(value.line)
            buffer.writeLong(value.handle)
            MarkerMouseEventPoint.write(ctx, buffer, value.locationOnScreen)
            MarkerMouseEventPoint.write(ctx, buffer, value.locationOnMarker)
            buffer.writeInt(value.button)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("MarkerMouseEvent (")
        printer.indent {
            // Each value prints through its own print, so the two nested points appear as their
            // own indented blocks inside this one.
            print("documentFilePath = "); documentFilePath.print(printer); println()
            print("line = "); line.print(printer); println()
            print("handle = "); handle.print(printer); println()
            print("locationOnScreen = "); locationOnScreen.print(printer); println()
            print("locationOnMarker = "); locationOnMarker.print(printer); println()
            print("button = "); button.print(printer); println()
        }
        printer.print(")")
    }
}
