/*
 * Tool window factory that hosts the native "NCrunch RDI Storage Management" window.
 */
package com.dranoza.software.ncrunch.toolwindows

class RDIStorageManagementWindowFactory : BaseToolWindowFactory("NCrunch RDI Storage Management") {

}
