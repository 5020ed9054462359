/*
 * Wraps a process number as an RD value type that the companion marshaller sends as one Int, with
 * equality, hashing and printing based on that number alone.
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

data class ProcessId (
        val id: Int
) : IPrintable {

    companion object : IMarshaller<ProcessId> {
        override val _type: KClass<ProcessId> = ProcessId::class

        override val id: RdId get() = RdId(573821986065687)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ProcessId {
            // Reads back the single Int that write emitted; no range check is applied, so zero or
            // negative values pass through unchanged.
            val id = buffer.readInt()
            return ProcessId(id)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ProcessId)  {
            buffer.writeInt(value.id)
        }


    }

    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other::class != this::class) return false

        other as ProcessId

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int  {
        var __r = 0
        // Int.hashCode is the value itself, so ProcessId(42) hashes to 0 * 31 + 42 = 42.
        __r = __r*31 + id.hashCode()
        return __r
    }

    override fun print(printer: PrettyPrinter)  {
        printer.println("ProcessId (")
        printer.indent {
            print("id = "); id.print(printer); println()
        }
        printer.print(")")
    }


}
