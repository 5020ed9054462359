/*
 * Carries a document's path, its full text, a line height and a UUID as one immutable value that
 * the rd protocol passes between processes. The companion object is the marshaller: write puts the
 * four fields into the buffer in declaration order, and read takes them back in that same order.
 * The two methods must therefore change together, and must stay matched with the peer. equals,
 * hashCode and print each walk the same four fields.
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

data class EditorOpenedEvent(
    val documentFilePath: String,
    val content: String,
    val lineHeight: Double,
    val guid: UUID
) : IPrintable {
    //companion
    
    companion object : IMarshaller<EditorOpenedEvent> {
        override val _type: KClass<EditorOpenedEvent> = EditorOpenedEvent::class
        /**
         * A new RdId is built on each access, but always from the same constant, so the type keeps
         * one identity on the wire for both peers.
         */
        override val id: RdId get() = RdId(2577791361897196593)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): EditorOpenedEvent  {
            // Reads follow exactly the order that write uses: path, content, line height, guid.
            // Swapping any two would shift every later field and decode the wrong values.
            val documentFilePath = buffer.readString()
            val content = buffer.readString()
            val lineHeight = buffer.readDouble()
            val guid = buffer.readGuid()
            return EditorOpenedEvent(documentFilePath, content, lineHeight, guid)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditorOpenedEvent)  {
            buffer.writeString(value.documentFilePath)
            buffer.writeString(value.content)
            buffer.writeDouble(value.lineHeight)
            buffer.writeGuid(value.guid)
        }
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as EditorOpenedEvent
        
        if (documentFilePath != other.documentFilePath) return false
        if (content != other.content) return false
        if (lineHeight != other.lineHeight) return false
        if (guid != other.guid) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Folds each field's hash into the running total, multiplying by 31 first, with Int
        // overflow simply wrapping.
        var __r = 0
        __r = __r*31 + documentFilePath.hashCode()
        __r = __r*31 + content.hashCode()
        __r = __r*31 + lineHeight.hashCode()
        __r = __r*31 + guid.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("EditorOpenedEvent (")
        printer.indent {
            print("documentFilePath = "); documentFilePath.print(printer); println()
            print("content = "); content.print(printer); println()
            print("lineHeight = "); lineHeight.print(printer); println()
            print("guid = "); guid.print(printer); println()
        }
        printer.print(")")
    }
}
