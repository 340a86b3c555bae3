/*
 * Generates a pandas read_excel cell when a spreadsheet or OpenDocument file with one of the
 * listed extensions is dropped into a Jupyter Python notebook. The dataframe name comes from the
 * context, or else from the Python name suggester.
 */
package com.intellij.pycharm.ds.jupyter.customCells.data.input

import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.pycharm.ds.jupyter.customCells.JupyterCustomCellsBundle

class JupyterXlsDropHandler : LanguageTableDataFileDropHandler(
  language = JupyterPyDialect,
  familyName = JupyterCustomCellsBundle.message("jupyter.drop.xls.command"),
  allowedExtensions = setOf("xls", "xlsx", "xlsm", "xlsb", "odf", "ods", "odt"),
) {
  override fun getNameSuggester(): DataframeVariableNameSuggester = PythonDataframeVariableNameSuggester

  override fun generateCellCode(context: TableDataFileDropHandlerContext): String {
    val xlsPath = context.resolveFilePath()

    val dfName = context.dataframeName
                 ?: getNameSuggester().createDataframeName(context.projectOrNull, context.dataFileNameWithoutExtension)
    // The first column becomes the index, and pandas' default header takes the sheet's first row.
    // The next row (iloc[0]) is then promoted to column names and sliced off, so the sheet's
    // second row ends up as the headers.
    return """
      import pandas as pd
      ${dfName} = pd.read_excel('${xlsPath}', index_col=0)
      $dfName.columns = $dfName.iloc[0]
      $dfName = $dfName[1:]
      $dfName
    """.trimIndent()
  }
}
