/*
 * Carries a pair of Int values named foreground and background as an immutable record. The
 * companion marshaller writes foreground first and then background, and read takes them back in
 * that order to rebuild the record. print lists both values, indented, inside the type name.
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

/**Marshalled theme colors of the IDE*/
data class RiderThemeInfo (
        val foreground: Int,
        val background: Int
) : IPrintable {
    //companion
    
    companion object : IMarshaller<RiderThemeInfo> {
        override val _type: KClass<RiderThemeInfo> = RiderThemeInfo::class
        override val id: RdId get() = RdId(-3437581078643407952)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RiderThemeInfo  {
            // Both values are Ints with no tag, so order alone tells them apart. Write
            // foreground=1, background=2 and read them back in swapped order, and the colors swap
            // without any error.
            val foreground = buffer.readInt()
            val background = buffer.readInt()
            return RiderThemeInfo(foreground, background)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RiderThemeInfo)  {
            buffer.writeInt(value.foreground)
            buffer.writeInt(value.background)
        }
        
        
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        // The output is a header line, then one indented line for each field, then a closing
        // parenthesis with no newline after it.
        printer.println("RiderThemeInfo (")
        printer.indent {
            print("foreground = "); foreground.print(printer); println()
            print("background = "); background.print(printer); println()
        }
        printer.print(")")
    }
}
