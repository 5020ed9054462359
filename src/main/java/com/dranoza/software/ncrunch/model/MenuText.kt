/*
 * MenuText pairs a menu item's integer id with its display text and lets the rd protocol serialize
 * it through the companion marshaller. write puts the int and then the string into the buffer, and
 * read takes them back in that order, so both methods must keep one layout. equals, hashCode and
 * print use both fields.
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

data class MenuText (
    val id: Int,
    val text: String
) : IPrintable {
    
    companion object : IMarshaller<MenuText> {
        override val _type: KClass<MenuText> = MenuText::class
        override val id: RdId get() = RdId(18416298731615)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MenuText  {
            val id = buffer.readInt()
            val text = buffer.readString()
            return MenuText(id, text)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MenuText)  {
            buffer.writeInt(value.id)
            buffer.writeString(value.text)
        }
        
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as MenuText
        
        if (id != other.id) return false
        if (text != other.text) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = id.hashCode()
        // Example: id 2 and text "a" give 2*31 + 97 = 159, because a one-character string hashes
        // to its char code.
        __r = __r*31 + text.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("MenuText (")
        printer.indent {
            print("id = "); id.print(printer); println()
            print("text = "); text.print(printer); println()
        }
        // The closing parenthesis is printed without a newline, which leaves the caller to end the
        // line.
        printer.print(")")
    }
}
