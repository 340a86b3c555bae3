/*
 * Injects SQL into the source of Jupyter cells whose marker reads "#%% sql", so the editor treats
 * their text as SQL. Injection runs only while the registry flag in JupyterSqlPluginSettings is
 * on. The dialect comes from the data source named in the notebook cell's SQL metadata, and the
 * generic dialect is used when none can be resolved.
 */
package com.intellij.pycharm.ds.jupyter.customCells

import com.intellij.database.Dbms
import com.intellij.database.dialects.base.getStartOffset
import com.intellij.database.util.DbSqlUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.getSqlMetadata
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.findDataBaseByName
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

internal class JupyterSqlLanguageInjector : MultiHostInjector {
  private val elementsToInject: List<Class<JupyterPsiCell>> = listOf(JupyterPsiCell::class.java)

  override fun getLanguagesToInject(registrar: MultiHostRegistrar, cell: PsiElement) {
    if (!JupyterSqlPluginSettings.isEnabled) return
    if (cell !is JupyterPsiCell) return
    if (!isSqlCell(cell)) return
    // Null covers every failed lookup in getDialectFromDataSource, including a named data source
    // that findDataBaseByName cannot resolve.
    val language = getDialectFromDataSource(cell) ?: JupyterSqlPluginSettings.getDefaultLanguage()

    registrar.startInjecting(language).addPlace(
      null, null, cell, cell.source.textRangeInParent
    ).doneInjecting()
  }

  private fun getDialectFromDataSource(node: PsiElement): Language? {
    val vFile = node.containingFile?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } ?: return null
    val document = PsiDocumentManager.getInstance(node.project).getDocument(node.containingFile) ?: return null
    if (!NotebookCellLines.hasSupport(document)) return null
    // The PSI cell's start offset is mapped to a document line, and the first interval from that
    // line supplies the ordinal used to fetch the notebook cell.
    val lineNumber = document.getLineNumber(getStartOffset(node))
    val lines = NotebookCellLines.get(document)
    val interval = lines.intervalsIterator(lineNumber).next()
    val notebook = vFile.notebookOrNull ?: return null
    val cell = notebook.getCell(interval.ordinal)
    if (cell.cellType != JupyterCellType.SQL) return null
    val sqlMetadata = cell.getSqlMetadata() ?: return null
    // SQL metadata with no data source name selects the PostgreSQL dialect rather than the generic
    // default.
    val dataSourceName = sqlMetadata.dataSourceName ?: return DbSqlUtil.getLanguage(Dbms.POSTGRES)
    return findDataBaseByName(node.project, dataSourceName)?.language
  }

  private fun isSqlCell(cell: JupyterPsiCell): Boolean {
    // One trailing newline is dropped, so the marker matches both with and without its line break.
    val text = cell.cellMarker.text.run { if (endsWith("\n")) dropLast(1) else this }
    return text == "#%% sql"
  }

  override fun elementsToInjectIn(): List<Class<out PsiElement>> {
    return elementsToInject
  }
}
