/*
 * Carries one log line and its verbosity across the RD protocol. The companion marshaller writes
 * and reads the level first and then the message, while equals, hashCode and print treat the pair
 * as a plain value.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * A log message together with its verbosity level.
 * @property level The level that this log message should be logged with.
 * @property message The content of this log message.
 */
data class NCrunchLogMessage (
        val level: ModelLogVerbosity,
        val message: String
) : IPrintable {

    companion object : IMarshaller<NCrunchLogMessage> {
        override val _type: KClass<NCrunchLogMessage> = NCrunchLogMessage::class

        override val id: RdId get() = RdId(1660188790199922283)

        /**
         * Reads fields in exactly the order write emits them, enum level first and string second;
         * changing the order on only one side would misparse the buffer.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): NCrunchLogMessage {
            val level = buffer.readEnum<ModelLogVerbosity>()
            val message = buffer.readString()
            return NCrunchLogMessage(level, message)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: NCrunchLogMessage)  {
            buffer.writeEnum(value.level)
            buffer.writeString(value.message)
        }


    }

    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Requires the exact same runtime class, so only the two fields below decide equality.
        if (other == null || other::class != this::class) return false

        other as NCrunchLogMessage

        if (level != other.level) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int  {
        var __r = 0
        // Combines the fields with the usual 31 multiplier, giving level.hashCode() * 31 +
        // message.hashCode(), so equal pairs always hash alike.
        __r = __r*31 + level.hashCode()
        __r = __r*31 + message.hashCode()
        return __r
    }

    override fun print(printer: PrettyPrinter)  {
        printer.println("NCrunchLogMessage (")
        printer.indent {
            print("level = "); level.print(printer); println()
            print("message = "); message.print(printer); println()
        }
        // The closing parenthesis has no trailing newline, so the caller can continue the same
        // line.
        printer.print(")")
    }


}
