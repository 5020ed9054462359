/*
 * Carries a mouse leave event that holds only a UUID, as an immutable record. The companion
 * marshaller writes that single UUID into the buffer and reads it back to rebuild the record.
 * print shows the guid on one indented line inside the type name.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readGuid
import com.jetbrains.rd.framework.writeGuid
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.UUID
import kotlin.reflect.KClass

/**Model event of a mouse leave*/
data class RdiMouseLeaveEvent (
        val guid: UUID
) : IPrintable {
    //companion
    
    companion object : IMarshaller<RdiMouseLeaveEvent> {
        override val _type: KClass<RdiMouseLeaveEvent> = RdiMouseLeaveEvent::class
        /**
         * The getter builds a new RdId on each access from one fixed constant, so the id stays the
         * same between calls.
         */
        override val id: RdId get() = RdId(-3314994925115982684)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdiMouseLeaveEvent  {
            // The guid is the only content, so the encoded record is exactly the buffer's UUID
            // encoding and nothing else.
            val guid = buffer.readGuid()
            return RdiMouseLeaveEvent(guid)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdiMouseLeaveEvent)  {
            buffer.writeGuid(value.guid)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("RdiMouseLeaveEvent (")
        printer.indent {
            print("guid = "); guid.print(printer); println()
        }
        printer.print(")")
    }
}
