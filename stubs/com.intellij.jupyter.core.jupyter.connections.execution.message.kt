// Stand-in for the host IDE: a kernel message.
package com.intellij.jupyter.core.jupyter.connections.execution.message

class JupyterMessage(val type: String)
