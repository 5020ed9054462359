/*
 * MouseCursorType names two cursor shapes, Default and Hand, and its companion makes them
 * transferable over the rd protocol by delegating read and write to a single framework enum
 * marshaller.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

enum class MouseCursorType {
    Default, 
    Hand;
    
    companion object : IMarshaller<MouseCursorType> {
        val marshaller: UniversalMarshaller<MouseCursorType> = FrameworkMarshallers.enum<MouseCursorType>()
        
        override val _type: KClass<MouseCursorType> = MouseCursorType::class
        /**
         * Because this is a getter, every access builds a new RdId from this fixed value, which
         * the marshaller reports as its id.
         */
        override val id: RdId get() = RdId(-4802216057384142430)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MouseCursorType = marshaller.read(ctx, buffer)
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MouseCursorType)  = marshaller.write(ctx, buffer, value)
        
        
        
    }
}
