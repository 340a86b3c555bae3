/*
 * Generates a pandas read_csv cell when a .csv or .tsv file is dropped into a Jupyter Python
 * notebook. The separator is guessed only when the drop refers to a real file. The path is built
 * from that file, or taken as given for lightweight drops. The dataframe name comes from the
 * context, or else from the Python name suggester.
 */
package com.intellij.pycharm.ds.jupyter.customCells.data.input

import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.core.editor.handlers.createFilePath
import com.intellij.jupyter.core.editor.handlers.guessCsvSeparator
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.pycharm.ds.jupyter.customCells.JupyterCustomCellsBundle

class JupyterCsvDropHandler : LanguageTableDataFileDropHandler(
  language = JupyterPyDialect,
  familyName = JupyterCustomCellsBundle.message("jupyter.drop.csv.command"),
  allowedExtensions = setOf("csv", "tsv"),
) {
  override fun getNameSuggester(): DataframeVariableNameSuggester = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    // Lightweight drops have no file to inspect, so no sep argument is emitted and pandas falls
    // back to its default comma separator.
    val separator = when (val pathData = context.pathData) {
      is TableDataFileDropHandlerContext.PathData.FileBased -> guessCsvSeparator(pathData.tableDataFile)
      is TableDataFileDropHandlerContext.PathData.Lightweight -> null
    }
    val separatorArg = if (separator != null) {
      // A tab is written as the two-character escape, so the generated Python reads sep = '\t';
      // any other separator is inserted as-is, e.g. ';' yields , sep = ';'.
      val actualSeparator = if (separator == '\t') "\\t" else separator
      ", sep = '${actualSeparator}'"
    }
    else {
      ""
    }
    val filePath = when (val pathData = context.pathData) {
      is TableDataFileDropHandlerContext.PathData.FileBased ->
        createFilePath(pathData.tableDataFile, pathData.notebookFile.file, pathData.project)
      is TableDataFileDropHandlerContext.PathData.Lightweight -> pathData.pathToDataFile
    }

    val dfName = context.dataframeName
                 ?: getNameSuggester().createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)

    return """
      import pandas as pd
      ${dfName} = pd.read_csv('${filePath}'${separatorArg})
      $dfName
    """.trimIndent()
  }
}
