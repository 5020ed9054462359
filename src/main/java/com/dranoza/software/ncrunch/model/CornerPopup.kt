/*
 * Describes a popup holding an array of labels, a content string, and a width and height, sent
 * over rd. Serialization nests: write emits the label array through CornerPopupLabelWrapper's
 * marshaller for each element, then content, width and height, and read rebuilds them in the same
 * sequence. Because labels is an array, equals and hashCode are overridden to look at element
 * contents rather than array identity, so that equality between popups stays meaningful.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readArray
import com.jetbrains.rd.framework.writeArray
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class CornerPopup (
    val labels: Array<CornerPopupLabelWrapper>,
    val content: String,
    val width: Int,
    val height: Int
) : IPrintable {
    
    companion object : IMarshaller<CornerPopup> {
        override val _type: KClass<CornerPopup> = CornerPopup::class
        override val id: RdId get() = RdId(540711303263955268)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CornerPopup  {
            // The wrapper's reader is applied once per element, so each label's layout must match
            // CornerPopupLabelWrapper.write exactly, and the labels must be read before the scalar
            // fields that follow them.
            val labels = buffer.readArray { CornerPopupLabelWrapper.read(ctx, buffer) }
            val content = buffer.readString()
            // Width is read before height, matching the order in write; swapping them would
            // silently transpose the popup size.
            val width = buffer.readInt()
            val height = buffer.readInt()
            return CornerPopup(labels, content, width, height)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CornerPopup)  {
            buffer.writeArray(value.labels) { v -> CornerPopupLabelWrapper.write(ctx, buffer, v) }
            buffer.writeString(value.content)
            buffer.writeInt(value.width)
            buffer.writeInt(value.height)
        }
        
        
    }
    // arrays are compared and hashed by their contents
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as CornerPopup
        
        if (!(labels contentDeepEquals other.labels)) return false
        if (content != other.content) return false
        if (width != other.width) return false
        if (height != other.height) return false
        
        return true
    }
    override fun hashCode(): Int  {
        var __r = 0
        // contentDeepHashCode agrees with the contentDeepEquals check in equals, so popups that
        // compare equal also hash the same.
        __r = __r*31 + labels.contentDeepHashCode()
        __r = __r*31 + content.hashCode()
        __r = __r*31 + width.hashCode()
        __r = __r*31 + height.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("CornerPopup (")
        printer.indent {
            print("labels = "); labels.print(printer); println()
            print("content = "); content.print(printer); println()
            print("width = "); width.print(printer); println()
            print("height = "); height.print(printer); println()
        }
        printer.print(")")
    }
}
