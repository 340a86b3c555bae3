// Stand-in for the host IDE: a cell's notebook type, read off its marker line.
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterCellLinesProvider {
  object Util {
    fun getJupyterCellType(interval: NotebookCellLines.Interval) = JupyterCellType.fromMarker(interval.marker)
  }
}

fun Editor.isJupyterInitialized() = BackedNotebookVirtualFile.takeIfBacked(virtualFile)?.notebookOrNull != null
