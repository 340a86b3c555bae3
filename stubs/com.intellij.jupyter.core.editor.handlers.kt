// Stand-in for the host IDE: table data files dropped on a notebook, handled by the registered drop handlers.
package com.intellij.jupyter.core.editor.handlers

import com.intellij.ide.plugins.PluginLoader
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface DataframeVariableNameSuggester {
  fun suggestVariableName(fileNameWithoutExtension: String): String
  fun isValidIdentifier(name: String, project: Project?): Boolean

  fun createDataframeName(project: Project?, fileNameWithoutExtension: String): String =
    suggestVariableName(fileNameWithoutExtension).takeIf { isValidIdentifier(it, project) } ?: "df"
}

abstract class LanguageTableDataFileDropHandler(val language: Language, val familyName: String, val allowedExtensions: Set<String>) {
  abstract fun getNameSuggester(): DataframeVariableNameSuggester
  abstract fun generateCellCode(context: TableDataFileDropHandlerContext): String
}

class TableDataFileDropHandlerContext(val pathData: PathData, val dataframeName: String? = null) {
  sealed class PathData {
    class FileBased(val tableDataFile: VirtualFile, val notebookFile: BackedNotebookVirtualFile, val project: Project) : PathData()
    class Lightweight(val pathToDataFile: String) : PathData()
  }

  val projectOrNull: Project? get() = (pathData as? PathData.FileBased)?.project

  val dataFileNameWithoutExtension: String
    get() = when (pathData) {
      is PathData.FileBased -> pathData.tableDataFile.nameWithoutExtension
      is PathData.Lightweight -> pathData.pathToDataFile.substringAfterLast('/').substringBeforeLast('.')
    }

  fun resolveFilePath(): String = when (pathData) {
    is PathData.FileBased -> createFilePath(pathData.tableDataFile, pathData.notebookFile.file, pathData.project)
    is PathData.Lightweight -> pathData.pathToDataFile
  }
}

/** The data file's path relative to the notebook's folder. */
fun createFilePath(tableDataFile: VirtualFile, notebookFile: VirtualFile, project: Project): String =
  notebookFile.path.toAbsolutePath().parent.relativize(tableDataFile.path.toAbsolutePath()).joinToString("/")

/** The most frequent of the usual separators in the file's first line. */
fun guessCsvSeparator(file: VirtualFile): Char? {
  val header = Files.newBufferedReader(file.path).use { it.readLine() } ?: return null
  return listOf(',', ';', '\t', '|').filter { it in header }.maxByOrNull { separator -> header.count { it == separator } }
}

/** Adds the code cell that the handler registered for the file's extension writes; false when none is. */
fun dropTableDataFile(project: Project, notebookFile: BackedNotebookVirtualFile, dataFile: VirtualFile): Boolean {
  val handler = PluginLoader.extensions<LanguageTableDataFileDropHandler>().find { dataFile.extension.lowercase() in it.allowedExtensions }
                ?: return false
  val code = handler.generateCellCode(TableDataFileDropHandlerContext(TableDataFileDropHandlerContext.PathData.FileBased(dataFile, notebookFile, project)))
  notebookFile.notebook.cells += JupyterCell(JupyterCellType.CODE, code)
  notebookFile.refreshDocument()
  return true
}
