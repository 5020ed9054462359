/*
 * Signals over the RD protocol that the NCrunch system was turned off, carrying a single flag. The
 * companion marshaller encodes that flag as one boolean, and equals, hashCode and print treat the
 * event as a plain value.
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

/**
 * Event signalling that the NCrunch system was disabled.
 * @property forcedByUser True if the user forcibly disabled the NCrunch system, otherwise false.
 */
data class NCrunchSystemDisabledEvent (
        val forcedByUser: Boolean
) : IPrintable {

    companion object : IMarshaller<NCrunchSystemDisabledEvent> {
        override val _type: KClass<NCrunchSystemDisabledEvent> = NCrunchSystemDisabledEvent::class

        /**
         * The getter builds a new RdId with the same fixed value on every access.
         */
        override val id: RdId get() = RdId(5154762600128109127)

        /**
         * The buffer holds only the boolean that write put there, so read consumes exactly that
         * one value.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NCrunchSystemDisabledEvent {
            val forcedByUser = buffer.readBool()
            return NCrunchSystemDisabledEvent(forcedByUser)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NCrunchSystemDisabledEvent)  {
            buffer.writeBool(value.forcedByUser)
        }


    }

    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false

        other as NCrunchSystemDisabledEvent

        if (forcedByUser != other.forcedByUser) return false

        return true
    }

    override fun hashCode(): Int  {
        var __r = 0
        // Uses Boolean.hashCode, so a forced event hashes to 0 * 31 + 1231 = 1231 and an unforced
        // one to 1237.
        __r = __r*31 + forcedByUser.hashCode()
        return __r
    }

    override fun print(printer: PrettyPrinter)  {
        printer.println("NCrunchSystemDisabledEvent (")
        printer.indent {
            // Prints true or false on its own indented line between the opening and closing
            // markers.
            print("forcedByUser = "); forcedByUser.print(printer); println()
        }
        printer.print(")")
    }


}
