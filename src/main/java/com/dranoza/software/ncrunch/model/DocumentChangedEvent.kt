/*
 * Carries one document edit (file path, two offsets, a whole-text-replaced flag, old and new
 * fragments, and a full text) as an immutable value that the companion marshaller writes to and
 * reads from an rd protocol buffer. Both directions handle the seven fields in declaration order,
 * so they must change together. equals and hashCode use every field, and print renders the value
 * as an indented multi-line block.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class DocumentChangedEvent (
    val documentFilePath : String,
    val moveOffset      : Int,
    val offset          : Int,
    val isWholeTextReplaced : Boolean,
    val newFragment     : String,
    val oldFragment     : String,
    val newText         : String
) : IPrintable {
    companion object : IMarshaller<DocumentChangedEvent> {
        override val _type: KClass<DocumentChangedEvent> = DocumentChangedEvent::class

        /**
         * Fixed id that identifies this type on the wire, and both ends must use the same number
         * or events from the other side cannot be decoded.
         */
        override val id: RdId get() = RdId(3538024223682687412L)

        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DocumentChangedEvent  {
            val documentFilePath = buffer.readString()
            val moveOffset = buffer.readInt()
            val offset = buffer.readInt()
            val isWholeTextReplaced = buffer.readBool()
            val newFragment = buffer.readString()
            val oldFragment = buffer.readString()
            val newText = buffer.readString()
            return DocumentChangedEvent(documentFilePath, moveOffset, offset, isWholeTextReplaced, newFragment, oldFragment, newText)
        }

        /**
         * This field order is the wire format, so adding or reordering a field needs the same
         * change in read.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DocumentChangedEvent)  {
            buffer.writeString(value.documentFilePath)
            buffer.writeInt(value.moveOffset)
            buffer.writeInt(value.offset)
            buffer.writeBool(value.isWholeTextReplaced)
            buffer.writeString(value.newFragment)
            buffer.writeString(value.oldFragment)
            buffer.writeString(value.newText)
        }


    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Compares runtime classes rather than using an is-check, so null or an instance of any
        // other class is never equal.
        if (other == null || other.javaClass != javaClass) return false

        other as DocumentChangedEvent

        if (documentFilePath != other.documentFilePath) return false
        if (moveOffset != other.moveOffset) return false
        if (offset != other.offset) return false
        if (isWholeTextReplaced != other.isWholeTextReplaced) return false
        if (newFragment != other.newFragment) return false
        if (oldFragment != other.oldFragment) return false
        if (newText != other.newText) return false

        return true
    }
    /**
     * Folds each field in declaration order with the factor 31, letting Int overflow wrap, and
     * because equals checks the same fields, equal events always hash alike.
     */
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + documentFilePath.hashCode()
        __r = __r*31 + moveOffset.hashCode()
        __r = __r*31 + offset.hashCode()
        __r = __r*31 + isWholeTextReplaced.hashCode()
        __r = __r*31 + newFragment.hashCode()
        __r = __r*31 + oldFragment.hashCode()
        __r = __r*31 + newText.hashCode()
        return __r
    }
    /**
     * Prints "DocumentChangedEvent (", then one indented "name = value" line per field, then ")".
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("DocumentChangedEvent (")
        printer.indent {
            print("documentFilePath = "); documentFilePath.print(printer); println()
            print("moveOffset = "); moveOffset.print(printer); println()
            print("offset = "); offset.print(printer); println()
            print("isWholeTextReplaced = "); isWholeTextReplaced.print(printer); println()
            print("newFragment = "); newFragment.print(printer); println()
            print("oldFragment = "); oldFragment.print(printer); println()
            print("newText = "); newText.print(printer); println()
        }
        printer.print(")")
    }
}
