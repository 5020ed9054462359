/*
 * Identifies a breakpoint by document file path and line number for transfer over rd. The
 * companion marshaller writes the path string and then the int line, and read consumes them in
 * that order; changing the order on only one side would misread the stream. Equality and hashing
 * use both fields, so two breakpoints on the same line of the same path compare equal and hash
 * alike.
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

data class BreakPoint (
    val documentFilePath: String,
    val line: Int
) : IPrintable {
    
    companion object : IMarshaller<BreakPoint> {
        override val _type: KClass<BreakPoint> = BreakPoint::class
        override val id: RdId get() = RdId(17418050096002116)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BreakPoint  {
            val documentFilePath = buffer.readString()
            val line = buffer.readInt()
            return BreakPoint(documentFilePath, line)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BreakPoint)  {
            buffer.writeString(value.documentFilePath)
            buffer.writeInt(value.line)
        }
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as BreakPoint
        
        if (documentFilePath != other.documentFilePath) return false
        if (line != other.line) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + documentFilePath.hashCode()
        __r = __r*31 + line.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        // Prints a multi-line block with each field on its own indented line, closed by a
        // parenthesis without a trailing newline.
        printer.println("BreakPoint (")
        printer.indent {
            print("documentFilePath = "); documentFilePath.print(printer); println()
            print("line = "); line.print(printer); println()
        }
        printer.print(")")
    }
}
