/*
 * Carries one mouse event as an immutable record that the rd framework can write to a byte buffer,
 * read back and print. In the companion object, write puts the fields into the buffer in a fixed
 * order, and read takes them back in that same order to rebuild the record. The location part is
 * passed to RdiMouseEventPoint's own marshaller. print produces an indented form with one field
 * per line.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readGuid
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeGuid
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.UUID
import kotlin.reflect.KClass

/**Model event of a mouse click*/
data class RdiMouseEvent (
        val guid: UUID,
        val mouseLocation: RdiMouseEventPoint,
        val button: Int,
        val buttonState: RdiMouseButtonState,
        val isMove: Boolean
) : IPrintable {
    //companion
    
    companion object : IMarshaller<RdiMouseEvent> {
        override val _type: KClass<RdiMouseEvent> = RdiMouseEvent::class
        /**
         * A new RdId is built on each access, but always from the same constant, so the type's id
         * stays the same between calls.
         */
        override val id: RdId get() = RdId(-3804807709877454983)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdiMouseEvent  {
            // Fields are read in exactly the order write emits them: guid, point, button, state,
            // flag. Reading them in any other order would misalign every later field in the
            // buffer.
            val guid = buffer.readGuid()
            // The nested point is read directly through its companion, with no type header, so
            // this slot can only hold a point.
            val mouseLocation = RdiMouseEventPoint.read(ctx, buffer)
            val button = buffer.readInt()
            val buttonState = buffer.readEnum<RdiMouseButtonState>()
            val isMove = buffer.readBool()
            return RdiMouseEvent(guid, mouseLocation, button, buttonState, isMove)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdiMouseEvent)  {
            buffer.writeGuid(value.guid)
            RdiMouseEventPoint.write(ctx, buffer, value.mouseLocation)
            buffer.writeInt(value.button)
            buffer.writeEnum(value.buttonState)
            buffer.writeBool(value.isMove)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("RdiMouseEvent (")
        // Inside the lambda the printer is the receiver, so the bare print and println calls go to
        // the same printer at one deeper indent.
        printer.indent {
            print("guid = "); guid.print(printer); println()
            print("mouseLocation = "); mouseLocation.print(printer); println()
            print("button = "); button.print(printer); println()
            print("buttonState = "); buttonState.print(printer); println()
            print("isMove = "); isMove.print(printer); println()
        }
        // The closing parenthesis has no newline after it, which leaves the line ending to the
        // caller.
        printer.print(")")
    }
}
