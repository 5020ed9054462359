/*
 * Holds a line, column and width triple as an immutable value and carries it over the rd protocol.
 * The companion marshaller writes the three Int fields in a fixed order and reads them back in
 * that same order, so both endpoints must agree on the sequence. Equality, hashing and
 * pretty-printing all cover the same three fields.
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

data class InlayCoordinate (
  val line: Int,
  val column: Int,
  val width: Int
) : IPrintable {
  
  companion object : IMarshaller<InlayCoordinate> {
    override val _type: KClass<InlayCoordinate> = InlayCoordinate::class
    
    /**
     * Reads in line, column, width order; because all three share a type, swapping any two reads
     * would transpose values silently, e.g. a written (3, 7, 2) would come back as (7, 3, 2).
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): InlayCoordinate  {
      val line = buffer.readInt()
      val column = buffer.readInt()
      val width = buffer.readInt()
      return InlayCoordinate(line, column, width)
    }
    
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: InlayCoordinate)  {
      buffer.writeInt(value.line)
      buffer.writeInt(value.column)
      buffer.writeInt(value.width)
    }
    
    
    /**
     * The id is a fixed constant that tags this type on the wire, so both endpoints must use the
     * same value.
     */
    @Suppress("UNCHECKED_CAST")
    override val id: RdId
      get() = RdId(-2365917275815568220)
  }
  override fun equals(other: Any?): Boolean  {
    if (this === other) return true
    // A null or an object of any other runtime class is never equal.
    if (other == null || other::class != this::class) return false
    
    other as InlayCoordinate
    
    if (line != other.line) return false
    if (column != other.column) return false
    if (width != other.width) return false
    
    return true
  }
  /**
   * Starts at 0 and folds each field with multiplier 31; for (1, 2, 3) it gives
   * ((0*31+1)*31+2)*31+3 = 1026.
   */
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + line.hashCode()
    __r = __r*31 + column.hashCode()
    __r = __r*31 + width.hashCode()
    return __r
  }
  override fun print(printer: PrettyPrinter)  {
    printer.println("InlayCoordinate (")
    printer.indent {
      print("line = "); line.print(printer); println()
      print("column = "); column.print(printer); println()
      print("width = "); width.print(printer); println()
    }
    printer.print(")")
  }
}
