/*
 * Carries an error as a message and details pair over the rd protocol. The companion marshaller
 * writes both strings in a fixed order and reads them back in that order. Equality and hashing
 * compare both strings, and print renders them as an indented block.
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

data class IntelliJGlobalError (
  val message: String,
  val details: String
) : IPrintable {
  
  companion object : IMarshaller<IntelliJGlobalError> {
    override val _type: KClass<IntelliJGlobalError> = IntelliJGlobalError::class
    
    /**
     * Message is read first to match write; reversing either side would swap the two texts without
     * any error, since both are strings.
     */
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): IntelliJGlobalError  {
      val message = buffer.readString()
      val details = buffer.readString()
      return IntelliJGlobalError(message, details)
    }
    
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IntelliJGlobalError)  {
      buffer.writeString(value.message)
      buffer.writeString(value.details)
    }
    
    
    /**
     * Fixed constant that identifies this type on the wire; both endpoints must share it.
     */
    @Suppress("UNCHECKED_CAST")
    override val id: RdId
      get() = RdId(-8573737474552446277)
  }
  override fun equals(other: Any?): Boolean  {
    if (this === other) return true
    if (other == null || other::class != this::class) return false
    
    other as IntelliJGlobalError
    
    if (message != other.message) return false
    if (details != other.details) return false
    
    return true
  }
  /**
   * The result works out to message.hashCode()*31 + details.hashCode(), with Int overflow wrapping
   * silently.
   */
  override fun hashCode(): Int  {
    var __r = 0
    __r = __r*31 + message.hashCode()
    __r = __r*31 + details.hashCode()
    return __r
  }
  /**
   * Opens with the type name and a parenthesis, puts each field on its own indented line, and
   * closes with a parenthesis and no trailing newline.
   */
  override fun print(printer: PrettyPrinter)  {
    printer.println("IntelliJGlobalError (")
    printer.indent {
      print("message = "); message.print(printer); println()
      print("details = "); details.print(printer); println()
    }
    printer.print(")")
  }
}
