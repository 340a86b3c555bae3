// Stand-in for the host IDE: error notifications, printed.
package com.intellij.jupyter.core.jupyter.notification

import com.intellij.openapi.project.Project

object JupyterNotification {
  fun displayAndLogError(project: Project, e: Exception) = System.err.println("${project.name}: ${e.message}")
}
