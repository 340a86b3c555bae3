// Stand-in for the host IDE: the text of a new cell, its marker line and its source.
package com.intellij.jupyter.core.core.api.actions

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.CellType
import com.intellij.openapi.editor.Editor

class NotebookCellLinesEditHelper private constructor() {
  fun makeCell(text: String, type: CellType, language: String): String {
    return listOfNotNull(NotebookCellLines.MARKER, type.markerWord ?: language.ifEmpty { null }).joinToString(" ") + "\n" + text
  }

  companion object {
    fun getOrNull(editor: Editor) = if (NotebookCellLines.hasSupport(editor.document)) NotebookCellLinesEditHelper() else null
  }
}
