/*
 * Records that a file path changed from oldPath to newPath, as a value the rd protocol sends
 * between processes. The companion marshaller writes the old path and then the new one, and read
 * expects the same two strings in that order. equals and hashCode both use the pair, and print
 * renders it as an indented block.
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

data class FileRenamedEvent(
    val oldPath: String,
    val newPath: String
) : IPrintable {
    //companion
    
    companion object : IMarshaller<FileRenamedEvent> {
        override val _type: KClass<FileRenamedEvent> = FileRenamedEvent::class
        override val id: RdId get() = RdId(-3516641126377644253)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): FileRenamedEvent  {
            // The old path is read first because write emits it first. Swapping these two lines
            // would silently reverse the rename.
            val oldPath = buffer.readString()
            val newPath = buffer.readString()
            return FileRenamedEvent(oldPath, newPath)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FileRenamedEvent)  {
            buffer.writeString(value.oldPath)
            buffer.writeString(value.newPath)
        }
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as FileRenamedEvent
        
        if (oldPath != other.oldPath) return false
        if (newPath != other.newPath) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // For example, oldPath "a" and newPath "b" give 0*31+97 = 97, then 97*31+98 = 3105.
        var __r = 0
        __r = __r*31 + oldPath.hashCode()
        __r = __r*31 + newPath.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("FileRenamedEvent (")
        printer.indent {
            print("oldPath = "); oldPath.print(printer); println()
            print("newPath = "); newPath.print(printer); println()
        }
        printer.print(")")
    }
}
