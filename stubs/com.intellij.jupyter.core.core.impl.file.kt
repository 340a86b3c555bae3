// Stand-in for the host IDE: an opened notebook, its model and its editor document (a marker line and the source per cell).
package com.intellij.jupyter.core.core.impl.file

import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class BackedNotebookVirtualFile(val file: VirtualFile) : VirtualFile(file.path) {
  var notebookOrNull: JupyterNotebook? = null
  val notebook: JupyterNotebook get() = notebookOrNull!!
  val document = Document("")

  fun refreshDocument() {
    document.text = notebook.computeCells().joinToString("\n") { it.cellType.marker + "\n" + it.source }
  }

  fun editor(project: Project) = Editor(project, document, this)

  companion object {
    fun takeIfBacked(file: VirtualFile) = file as? BackedNotebookVirtualFile

    fun open(path: Path) = BackedNotebookVirtualFile(VirtualFile(path)).apply {
      notebookOrNull = JupyterNotebook.load(path)
      refreshDocument()
    }
  }
}
