// Stand-in for the host IDE: the progress shown beside each cell, kept as text by cell index.
package com.intellij.jupyter.core.jupyter.inlays.progress

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap

class JupyterInlayProgressStatusManager {
  val statuses = ConcurrentHashMap<Int, String>()

  fun executionStarted(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile, startTime: ZonedDateTime) {
    statuses[cellPointer.get()!!.ordinal] = "running since $startTime"
  }

  fun executionStopped(cellPointer: NotebookIntervalPointer, file: BackedNotebookVirtualFile, jupyterExecutionStatus: JupyterExecutionStatus) {
    statuses[cellPointer.get()!!.ordinal] = jupyterExecutionStatus.name
  }

  companion object {
    val keyStartTime = Key.create<ZonedDateTime>("jupyter.inlay.progress.start.time")
    fun getInstance(project: Project): JupyterInlayProgressStatusManager = project.service()
  }
}
