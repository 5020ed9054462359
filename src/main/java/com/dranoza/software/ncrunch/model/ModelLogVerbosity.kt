/*
 * ModelLogVerbosity lists four log detail levels, from Detailed down to Summary, and its companion
 * lets the rd protocol send them. read and write both hand off to one enum marshaller built by the
 * framework, so the two directions encode values the same way.
 */
package com.dranoza.software.ncrunch.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.UniversalMarshaller
import kotlin.reflect.KClass

enum class ModelLogVerbosity {
    Detailed, 
    Medium, 
    Low, 
    Summary;
    
    companion object : IMarshaller<ModelLogVerbosity> {
        /**
         * This marshaller is created once when the companion initializes and is shared by read and
         * write.
         */
        val marshaller: UniversalMarshaller<ModelLogVerbosity> = FrameworkMarshallers.enum<ModelLogVerbosity>()
        
        override val _type: KClass<ModelLogVerbosity> = ModelLogVerbosity::class
        override val id: RdId get() = RdId(469679303945226653)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ModelLogVerbosity = marshaller.read(ctx, buffer)
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ModelLogVerbosity)  = marshaller.write(ctx, buffer, value)
        
        
        
    }
}
