/*
 * Marshals an identifier made of a UUID and an integer, written as the UUID followed by the int
 * and read back in the same order. The print method lists both values in an indented block.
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

data class MenuItemId (
    val guid: UUID,
    val id: Int
) : IPrintable {
    //companion
    
    companion object : IMarshaller<MenuItemId> {
        override val _type: KClass<MenuItemId> = MenuItemId::class
        /**
         * This is the companion's RdId type identifier, distinct from the instance's Int id
         * property that write serializes through value.id.
         */
        override val id: RdId get() = RdId(17698062779443776L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MenuItemId  {
            val guid_ = buffer.readGuid()
            val id_ = buffer.readInt()
            return MenuItemId(guid_, id_)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MenuItemId)  {
            buffer.writeGuid(value.guid)
            buffer.writeInt(value.id)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("MenuItemId (")
        printer.indent {
            // Inside this member function, id resolves to the instance's Int property rather than
            // the companion's RdId, because member properties take precedence over companion
            // members.
            print("guid = "); guid.print(printer); println()
            print("id = "); id.print(printer); println()
        }
        printer.print(")")
    }
}
