// Stand-in for rd's LazyCompanionMarshaller, which the served rd-framework 2023.2.0 lacks: it
// registers a type's id at once and loads the named class's companion marshaller on first use.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

class LazyCompanionMarshaller<T : Any>(
    override val id: RdId,
    private val classLoader: ClassLoader,
    private val typeName: String
) : IMarshaller<T> {
    @Suppress("UNCHECKED_CAST")
    private val marshaller: IMarshaller<T> by lazy {
        Class.forName(typeName, true, classLoader).getField("Companion").get(null) as IMarshaller<T>
    }

    override val _type: KClass<*> get() = marshaller._type

    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = marshaller.read(ctx, buffer)

    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = marshaller.write(ctx, buffer, value)
}
