// Stand-in for the host IDE: one kernel session per notebook.
package com.intellij.jupyter.core.jupyter.connections.execution.notebook

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class JupyterRuntimeService {
  private val sessions = ConcurrentHashMap<VirtualFile, JupyterNotebookSession>()

  fun getOrCreateSession(file: VirtualFile): JupyterNotebookSession? = sessions.computeIfAbsent(file) { JupyterNotebookSession() }

  companion object {
    fun getInstance(project: Project): JupyterRuntimeService = project.service()
  }
}
