// Stand-in for the host IDE (IntelliJ platform): splits and joins command lines, with quoting.
package com.intellij.util.execution

object ParametersListUtil {
    @JvmStatic
    fun parse(parameters: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var hasToken = false
        var index = 0
        while (index < parameters.length) {
            val c = parameters[index]
            when {
                c == '\\' && index + 1 < parameters.length && parameters[index + 1] == '"' -> {
                    current.append('"'); hasToken = true; index++
                }
                c == '"' -> { inQuotes = !inQuotes; hasToken = true }
                c.isWhitespace() && !inQuotes -> {
                    if (hasToken) result.add(current.toString())
                    current.clear(); hasToken = false
                }
                else -> { current.append(c); hasToken = true }
            }
            index++
        }
        if (hasToken) result.add(current.toString())
        return result
    }

    @JvmStatic
    fun join(parameters: List<String>): String = parameters.joinToString(" ") { parameter ->
        val escaped = parameter.replace("\"", "\\\"")
        if (parameter.isEmpty() || parameter.any { it.isWhitespace() }) "\"$escaped\"" else escaped
    }
}
