/*
 * Defines a three-state mouse button value for RD messages. The companion exposes it as an
 * IMarshaller whose read and write simply forward to a framework enum marshaller built for this
 * enum.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

enum class RdiMouseButtonState {
    None,

    Pressed,

    Released;

    companion object : IMarshaller<RdiMouseButtonState> {
        /**
         * Created once with the companion and reused for every read and write call.
         */
        val marshaller = FrameworkMarshallers.enum<RdiMouseButtonState>()

        override val _type: KClass<RdiMouseButtonState> = RdiMouseButtonState::class

        override val id: RdId get() = RdId(7907864674668035614)

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdiMouseButtonState = marshaller.read(ctx, buffer)

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdiMouseButtonState) = marshaller.write(ctx, buffer, value)
    }
}
