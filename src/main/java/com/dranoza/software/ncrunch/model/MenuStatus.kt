/*
 * MenuStatus carries a menu item's integer id together with its enabled, visible and checked
 * flags, and its companion serializes it to and from an rd AbstractBuffer. write emits the id as
 * an int followed by the three flags as booleans, and read consumes them in that same order to
 * rebuild an instance, so the two methods must change together. equals, hashCode and print all
 * cover the same four fields.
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

data class MenuStatus (
    val id: Int,
    val enabled: Boolean,
    val visible: Boolean,
    val checkedState: Boolean
) : IPrintable {
    
    companion object : IMarshaller<MenuStatus> {
        override val _type: KClass<MenuStatus> = MenuStatus::class
        /**
         * Because this is a getter, each access builds a new RdId from the fixed value; it is
         * separate from the instance's Int id.
         */
        override val id: RdId get() = RdId(17698063065624228)
        
        @Suppress("UNUSED_EXPRESSION") 
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): MenuStatus  {
            val id = buffer.readInt()
            val enabled = buffer.readBool()
            val visible = buffer.readBool()
            // The order mirrors write exactly; swapping two of these reads would silently exchange
            // flags, since all three booleans have the same encoded shape.
            val checkedState = buffer.readBool()
            return MenuStatus(id, enabled, visible, checkedState)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: MenuStatus)  {
            buffer.writeInt(value.id)
            buffer.writeBool(value.enabled)
            buffer.writeBool(value.visible)
            buffer.writeBool(value.checkedState)
        }
        
        
        
    }
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Comparing the exact class rather than using an is-check means only another MenuStatus
        // can be equal.
        if (other == null || other::class != this::class) return false
        
        other as MenuStatus
        
        if (id != other.id) return false
        if (enabled != other.enabled) return false
        if (visible != other.visible) return false
        if (checkedState != other.checkedState) return false
        
        return true
    }
    override fun hashCode(): Int  {
        // Example: id 1 with all flags false gives 1, then 1268, 40545 and finally 1258132, since
        // a false Boolean hashes to 1237.
        var __r = id.hashCode()
        __r = __r*31 + enabled.hashCode()
        __r = __r*31 + visible.hashCode()
        __r = __r*31 + checkedState.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("MenuStatus (")
        printer.indent {
            print("id = "); id.print(printer); println()
            print("enabled = "); enabled.print(printer); println()
            print("visible = "); visible.print(printer); println()
            print("checkedState = "); checkedState.print(printer); println()
        }
        printer.print(")")
    }
}
