/*
 * Describes a request to move to a given line and column in a file identified by its path, sent
 * over the rd protocol. The companion marshaller writes the path string first and then the two
 * Ints, and read consumes them in that same order. Equality, hashing and printing all cover the
 * three fields.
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

data class JumpToDocumentLineEvent (
  val documentFilePath: String,
  val line: Int,
  val column: Int
) : IPrintable {
  
  companion object : IMarshaller<JumpToDocumentLineEvent> {
    override val _type: KClass<JumpToDocumentLineEvent> = JumpToDocumentLineEvent::class
    
    /**
     * The path must be read before the Ints because write puts it first; reading the Ints first
     * would take bytes belonging to the string.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): JumpToDocumentLineEvent  {
      val documentFilePath = buffer.readString()
      val line = buffer.readInt()
      val column = buffer.readInt()
      return JumpToDocumentLineEvent(documentFilePath, line, column)
    }
    
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: JumpToDocumentLineEvent)  {
      buffer.writeString(value.documentFilePath)
      buffer.writeInt(value.line)
      buffer.writeInt(value.column)
    }
    
    
    /**
     * Fixed constant that tags this type on the wire; both sides must use the same value.
     */
    @Suppress("UNCHECKED_CAST")
    override val id: RdId
      get() = RdId(-3599769017882908081)
  }
  override fun equals(other: Any?): Boolean  {
    if (this === other) return true
    // Null or a different runtime class ends the comparison as unequal before any field is
    // checked.
    if (other == null || other::class != this::class) return false
    
    other as JumpToDocumentLineEvent
    
    if (documentFilePath != other.documentFilePath) return false
    if (line != other.line) return false
    if (column != other.column) return false
    
    return true
  }
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + documentFilePath.hashCode()
    __r = __r*31 + line.hashCode()
    __r = __r*31 + column.hashCode()
    return __r
  }
  override fun print(printer: PrettyPrinter)  {
    printer.println("JumpToDocumentLineEvent (")
    printer.indent {
      print("documentFilePath = "); documentFilePath.print(printer); println()
      print("line = "); line.print(printer); println()
      print("column = "); column.print(printer); println()
    }
    printer.print(")")
  }
}
