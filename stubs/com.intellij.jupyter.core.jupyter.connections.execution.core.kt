// Stand-in for the host IDE: a kernel session that records every code it is sent and replies at once; it runs no Python.
package com.intellij.jupyter.core.jupyter.connections.execution.core

import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import java.util.concurrent.CopyOnWriteArrayList

class JupyterNotebookSession {
  val received = CopyOnWriteArrayList<String>()

  @Volatile
  var terminated = false

  fun execute(code: String, callbacks: List<JupyterExecutionCallbackAdapter>) {
    if (terminated) throw JupyterKernelTerminatedException("the kernel was terminated")
    received += code
    callbacks.forEach { it.onExecuteReply(JupyterMessage("execute_reply")) }
  }
}

open class JupyterExecutionCallbackAdapter {
  var finalizeCallback: () -> Unit = {}

  open fun onExecuteReply(message: JupyterMessage) {}
}
