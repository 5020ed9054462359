/*
 * Holds a screen position as x and y integers and lets the rd framework carry it across the
 * protocol. The companion marshaller writes x and then y and reads them back in that order. equals
 * and hashCode depend only on the two coordinates, so two locations at the same point act as the
 * same key in hashed collections.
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

data class WindowLocation (
    val xOnScreen: Int,
    val yOnScreen: Int
) : IPrintable {
    
    companion object : IMarshaller<WindowLocation> {
        override val _type: KClass<WindowLocation> = WindowLocation::class
        override val id: RdId get() = RdId(8222900877554523832L)
        
        /**
         * No range check is applied, so any Int that is read, including a negative one, is
         * accepted as it is.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): WindowLocation {
            val xOnScreen = buffer.readInt()
            val yOnScreen = buffer.readInt()
            return WindowLocation(xOnScreen, yOnScreen)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: WindowLocation)  {
            buffer.writeInt(value.xOnScreen)
            buffer.writeInt(value.yOnScreen)
        }
        
        
    }
    //equals trivial
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != javaClass) return false
        
        other as WindowLocation
        
        if (xOnScreen != other.xOnScreen) return false
        if (yOnScreen != other.yOnScreen) return false
        
        return true
    }
    //hash code trivial
    override fun hashCode(): Int  {
        // The order of the coordinates matters: (1, 2) hashes to 1*31+2 = 33, while (2, 1) hashes
        // to 2*31+1 = 63.
        var __r = 0
        __r = __r*31 + xOnScreen.hashCode()
        __r = __r*31 + yOnScreen.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints as "WindowLocation (", then each coordinate as "name = value" on its own indented
        // line, then ")".
        printer.println("WindowLocation (")
        printer.indent {
            print("xOnScreen = "); xOnScreen.print(printer); println()
            print("yOnScreen = "); yOnScreen.print(printer); println()
        }
        printer.print(")")
    }
}
