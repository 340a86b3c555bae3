// Stand-in for the host IDE: cell conversion; the replaced cell's text becomes new cells of the notebook.
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class NewCellType(val jupyterCellType: JupyterCellType)

class NotebookCellConverterTask(val editor: Editor, val interval: NotebookCellLines.Interval, val newType: NewCellType)

interface NotebookCellConverter {
  fun convertCell(task: NotebookCellConverterTask): Boolean

  companion object {
    /** Replaces the interval's cell with the cells of the text; gives their intervals. No undo in this stand-in. */
    fun replaceCellWithUndoSupport(editor: Editor, text: String, interval: NotebookCellLines.Interval,
                                   cellLines: NotebookCellLines): List<NotebookCellLines.Interval> {
      val document = Document(text)
      val cells = NotebookCellLines.get(document).intervals.map {
        JupyterCell(JupyterCellType.fromMarker(it.marker), document.getContentText(it).toString())
      }
      val file = editor.getNotebookFile()
      file.notebook.cells.apply { removeAt(interval.ordinal) }.addAll(interval.ordinal, cells)
      file.refreshDocument()
      return cellLines.intervals.subList(interval.ordinal, interval.ordinal + cells.size)
    }
  }
}
