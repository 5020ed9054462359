/*
 * Carries a document file path with a line height and serializes the pair through an rd framework
 * buffer: the path as a string, then the height as a double, read back in the same order.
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

data class EditorLineHeightChangedEvent(
    val documentFilePath: String,
    val lineHeight: Double,
) : IPrintable {

    companion object : IMarshaller<EditorLineHeightChangedEvent> {
        /**
         * Constant identifier for this marshaller, distinct from the one EditorInformationProvided
         * uses.
         */
        override val id: RdId get() = RdId(8442011171686793633)

        override val _type: KClass<EditorLineHeightChangedEvent> = EditorLineHeightChangedEvent::class

        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): EditorLineHeightChangedEvent  {
            val documentFilePath = buffer.readString()
            val lineHeight = buffer.readDouble()
            return EditorLineHeightChangedEvent(documentFilePath, lineHeight)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditorLineHeightChangedEvent)  {
            buffer.writeString(value.documentFilePath)
            buffer.writeDouble(value.lineHeight)
        }


    }

    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != this.javaClass) return false

        other as EditorLineHeightChangedEvent

        if (documentFilePath != other.documentFilePath) return false
        if (lineHeight != other.lineHeight) return false

        return true
    }

    /**
     * Starts from 0, multiplies by 31 and adds the path hash, then repeats for the height.
     */
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + documentFilePath.hashCode()
        __r = __r*31 + lineHeight.hashCode()
        return __r
    }

    override fun print(printer: PrettyPrinter)  {
        printer.println("EditorLineHeightChangedEvent (")
        printer.indent {

            print("documentFilePath = "); documentFilePath.print(printer); println()
            print("lineHeight = "); lineHeight.print(printer); println()
        }
        printer.print(")")
    }
}
