/*
 * Tool window factory that hosts the native "Metrics Window" by name.
 */
package com.dranoza.software.ncrunch.toolwindows

@Suppress("UnstableApiUsage")
class MetricsWindowFactory : BaseToolWindowFactory("Metrics Window") {

}
