/*
 * Converts SQL cells between their saved form, a code cell headed by a %%sql line, and the
 * editor's SQL cell type. Loading strips that line, and saving restores it on the notebook copy.
 * Data input table cells also start with %%sql, but they are recognised by their metadata and left
 * as code.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.converter

import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterNotebookSqlConverter : JupyterNotebookConverter {
  override fun convertAfterLoading(notebook: JupyterNotebook) {
    notebook.computeCells().forEach { cell ->
      // data input table cell contains '%%sql' at first line. Need to ignore it
      if (cell.cellType == JupyterCellType.CODE && cell.source.startsWith("%%sql") && cell.getDataInputTableMetadata() == null) {
        cell.cellType = JupyterCellType.SQL
        // The whole first line is dropped, including anything after %%sql on it, and a one-line
        // source becomes empty.
        cell.source = cell.source.split("\n").drop(1).joinToString("\n")
      }
    }
  }

  override fun convertBeforeSave(notebookCopy: JupyterNotebook) {
    notebookCopy.computeCells().forEach { cell ->
      if (cell.cellType == JupyterCellType.SQL) {
        cell.cellType = JupyterCellType.CODE
        cell.source = "%%sql\n" + cell.source
      }
    }
  }
}
