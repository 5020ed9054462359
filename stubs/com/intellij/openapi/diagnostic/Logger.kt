// Stand-in for the host IDE (IntelliJ platform): the logger writes readable lines to stderr, or
// appended to the file named by the system property `host.log` when it is set.
package com.intellij.openapi.diagnostic

import java.io.File
import java.time.LocalTime

class Logger private constructor(private val category: String) {
    fun debug(message: String, throwable: Throwable? = null) {
        if (System.getProperty("host.debug") != null) write("DEBUG", if (throwable == null) message else "$message: $throwable")
    }

    fun info(message: String) = write("INFO", message)

    fun warn(message: String) = write("WARN", message)

    fun warn(message: String, throwable: Throwable?) = write("WARN", "$message: $throwable")

    fun error(message: String, vararg details: String) =
        write("ERROR", if (details.isEmpty()) message else message + " | " + details.joinToString(" | "))

    private fun write(level: String, message: String) {
        val line = "${LocalTime.now()} $level [$category] $message"
        val logFile = System.getProperty("host.log")
        if (logFile == null) {
            System.err.println(line)
        } else {
            synchronized(Logger) { File(logFile).appendText(line + System.lineSeparator()) }
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(category: Class<*>): Logger = Logger(category.simpleName)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
