/*
 * Holds one set of editor layout values (a GUID, font name and size, character and line metrics,
 * viewport size, a colour, offsets, tab size, a window handle, scaling, scroll position, and
 * arrays of text and inlay coordinates) and converts it to and from an rd framework buffer. The
 * companion object is the type's marshaller. Its write emits the fields in one fixed order, and
 * read consumes them in that same order to rebuild an instance. equals and hashCode are written by
 * hand so that both arrays count by content, and print gives an indented field-by-field dump.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readArray
import com.jetbrains.rd.framework.readGuid
import com.jetbrains.rd.framework.writeArray
import com.jetbrains.rd.framework.writeGuid
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.UUID
import kotlin.reflect.KClass

data class EditorInformationProvided(
    val editorGuid: UUID,
    val font: String,
    val fontSize: Double,
    val charWidth: Double,
    val lineHeight: Double,
    val viewPortWidth: Double,
    val viewPortHeight: Double,
    val backgroundColor: Int,
    val textCoordinates: DoubleArray,
    val xOffset: Int,
    val yOffset: Int,
    val tabSize: Int,
    val editorWindowHandle: Long,
    val scalingFactor: Double,
    val scrollPosition: Int,
    val inlayCoordinates: Array<InlayCoordinate>,
) : IPrintable {

    /**
     * Marshaller for this type. The wire layout is purely positional, with no field names or tags,
     * so a reader and a writer that use different field orders would misread every value after the
     * first difference.
     */
    companion object : IMarshaller<EditorInformationProvided> {
        /**
         * Constant identifier for this marshaller; the getter builds a new RdId from the same
         * number on each access.
         */
        override val id: RdId get() = RdId(3011634966873033647)

        override val _type: KClass<EditorInformationProvided> = EditorInformationProvided::class

        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): EditorInformationProvided  {
            val editorGuid = buffer.readGuid()
            val font = buffer.readString()
            val fontSize = buffer.readDouble()
            val charWidth = buffer.readDouble()
            val lineHeight = buffer.readDouble()
            val viewPortWidth = buffer.readDouble()
            val viewPortHeight = buffer.readDouble()
            val backgroundColor = buffer.readInt()
            val textCoordinates = buffer.readDoubleArray()
            val xOffset = buffer.readInt()
            val yOffset = buffer.readInt()
            val tabSize = buffer.readInt()
            val editorWindowHandle = buffer.readLong()
            val scalingFactor = buffer.readDouble()
            val scrollPosition = buffer.readInt()
            // Each element is decoded by InlayCoordinate's own marshaller with the same ctx and
            // buffer, so its bytes sit inline in this message.
            val inlayCoordinates = buffer.readArray { InlayCoordinate.read(ctx, buffer) }
            return EditorInformationProvided(editorGuid, font, fontSize, charWidth, lineHeight, viewPortWidth, viewPortHeight, backgroundColor, textCoordinates, xOffset, yOffset, tabSize, editorWindowHandle, scalingFactor, scrollPosition, inlayCoordinates)
        }

        /**
         * Mirror of read: every field goes out once, in constructor order, with the inlay array
         * last.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: EditorInformationProvided)  {
            buffer.writeGuid(value.editorGuid)
            buffer.writeString(value.font)
            buffer.writeDouble(value.fontSize)
            buffer.writeDouble(value.charWidth)
            buffer.writeDouble(value.lineHeight)
            buffer.writeDouble(value.viewPortWidth)
            buffer.writeDouble(value.viewPortHeight)
            buffer.writeInt(value.backgroundColor)
            buffer.writeDoubleArray(value.textCoordinates)
            buffer.writeInt(value.xOffset)
            buffer.writeInt(value.yOffset)
            buffer.writeInt(value.tabSize)
            buffer.writeLong(value.editorWindowHandle)
            buffer.writeDouble(value.scalingFactor)
            buffer.writeInt(value.scrollPosition)
            buffer.writeArray(value.inlayCoordinates) { value_ -> InlayCoordinate.write(ctx, buffer, value_) }
        }


    }

    // Arrays are compared by content
    override fun equals(other: Any?): Boolean  {
        // The same reference is equal without walking either array.
        if (this === other) return true
        // Requires the exact same runtime class, so null or any other type is unequal.
        if (other == null || other.javaClass != this.javaClass) return false

        other as EditorInformationProvided

        if (editorGuid != other.editorGuid) return false
        if (font != other.font) return false
        if (fontSize != other.fontSize) return false
        if (charWidth != other.charWidth) return false
        if (lineHeight != other.lineHeight) return false
        if (viewPortWidth != other.viewPortWidth) return false
        if (viewPortHeight != other.viewPortHeight) return false
        if (backgroundColor != other.backgroundColor) return false
        // DoubleArray is compared element by element, so two separately built arrays holding the
        // same values still make the objects equal.
        if (!(textCoordinates contentEquals other.textCoordinates)) return false
        if (xOffset != other.xOffset) return false
        if (yOffset != other.yOffset) return false
        if (tabSize != other.tabSize) return false
        if (editorWindowHandle != other.editorWindowHandle) return false
        if (scalingFactor != other.scalingFactor) return false
        if (scrollPosition != other.scrollPosition) return false
        // Deep comparison calls equals on each InlayCoordinate pair, so equality here depends on
        // that type's equals.
        if (!(inlayCoordinates contentDeepEquals other.inlayCoordinates)) return false

        return true
    }

    /**
     * Starts from 0 and, for each field in declaration order, multiplies by 31 and adds that
     * field's hash, with Int arithmetic wrapping on overflow. Both arrays use content hashes, so
     * instances whose arrays are equal by content get the same array contributions.
     */
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + editorGuid.hashCode()
        __r = __r*31 + font.hashCode()
        __r = __r*31 + fontSize.hashCode()
        __r = __r*31 + charWidth.hashCode()
        __r = __r*31 + lineHeight.hashCode()
        __r = __r*31 + viewPortWidth.hashCode()
        __r = __r*31 + viewPortHeight.hashCode()
        __r = __r*31 + backgroundColor.hashCode()
        __r = __r*31 + textCoordinates.contentHashCode()
        __r = __r*31 + xOffset.hashCode()
        __r = __r*31 + yOffset.hashCode()
        __r = __r*31 + tabSize.hashCode()
        __r = __r*31 + editorWindowHandle.hashCode()
        __r = __r*31 + scalingFactor.hashCode()
        __r = __r*31 + scrollPosition.hashCode()
        __r = __r*31 + inlayCoordinates.contentDeepHashCode()
        return __r
    }

    /**
     * Prints the type name and an opening parenthesis, then one "name = value" line per field
     * inside printer.indent, then a closing parenthesis with no trailing newline.
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("EditorInformationProvided (")
        printer.indent {

            print("editorGuid = "); editorGuid.print(printer); println()
            print("font = "); font.print(printer); println()
            print("fontSize = "); fontSize.print(printer); println()
            print("charWidth = "); charWidth.print(printer); println()
            print("lineHeight = "); lineHeight.print(printer); println()
            print("viewPortWidth = "); viewPortWidth.print(printer); println()
            print("viewPortHeight = "); viewPortHeight.print(printer); println()
            print("backgroundColor = "); backgroundColor.print(printer); println()
            print("textCoordinates = "); textCoordinates.print(printer); println()
            print("xOffset = "); xOffset.print(printer); println()
            print("yOffset = "); yOffset.print(printer); println()
            print("tabSize = "); tabSize.print(printer); println()
            print("editorWindowHandle = "); editorWindowHandle.print(printer); println()
            print("scalingFactor = "); scalingFactor.print(printer); println()
            print("scrollPosition = "); scrollPosition.print(printer); println()
            print("inlayCoordinates = "); inlayCoordinates.print(printer); println()
        }
        printer.print(")")
    }
}
