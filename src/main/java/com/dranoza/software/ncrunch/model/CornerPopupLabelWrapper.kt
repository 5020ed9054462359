/*
 * Represents one popup label: its text, a UUID identifying it, and a flag marking whether it is a
 * link. CornerPopup stores these in an array and calls this companion's read and write for each
 * element, so this layout is also part of CornerPopup's wire format. The fields travel as string,
 * GUID and then boolean, in the same order on read and write.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.readGuid
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.framework.writeGuid
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.UUID
import kotlin.reflect.KClass

data class CornerPopupLabelWrapper (
    val text: String,
    val globalIdentifier: java.util.UUID,
    val isLink: Boolean
) : IPrintable {
    
    companion object : IMarshaller<CornerPopupLabelWrapper> {
        override val _type: KClass<CornerPopupLabelWrapper> = CornerPopupLabelWrapper::class
        override val id: RdId get() = RdId(-5496765504968107421)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CornerPopupLabelWrapper  {
            val text = buffer.readString()
            // readGuid pairs with writeGuid in write; the UUID sits between the text and the flag
            // in the stream.
            val globalIdentifier = buffer.readGuid()
            val isLink = buffer.readBool()
            return CornerPopupLabelWrapper(text, globalIdentifier, isLink)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CornerPopupLabelWrapper)  {
            buffer.writeString(value.text)
            buffer.writeGuid(value.globalIdentifier)
            buffer.writeBool(value.isLink)
        }
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as CornerPopupLabelWrapper
        
        if (text != other.text) return false
        // Two labels with equal text and flag but different identifiers are not equal.
        if (globalIdentifier != other.globalIdentifier) return false
        if (isLink != other.isLink) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + text.hashCode()
        __r = __r*31 + globalIdentifier.hashCode()
        // The Boolean hash is 1231 for true and 1237 for false, so toggling isLink alone changes
        // the result.
        __r = __r*31 + isLink.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("CornerPopupLabelWrapper (")
        printer.indent {
            print("text = "); text.print(printer); println()
            print("globalIdentifier = "); globalIdentifier.print(printer); println()
            print("isLink = "); isLink.print(printer); println()
        }
        printer.print(")")
    }
}
