/*
 * Converts a Jupyter data-input cell that points at a database table into an SQL cell holding a
 * generated SELECT of all the table's columns. convertCell accepts only a data-input to SQL
 * conversion in an initialized Jupyter editor. replaceDataInputWithSql resolves the stored data
 * source and table path, generates the statement for that DBMS, replaces the cell with undo
 * support, and then writes SQL metadata to the resulting cells. Any missing piece returns false
 * before the document is changed.
 */
package com.intellij.pycharm.ds.jupyter.customCells.data.input

import com.intellij.database.psi.DbPsiFacade
import com.intellij.database.script.generator.dml.DmlTask
import com.intellij.database.script.generator.dml.SelectGenerationResult
import com.intellij.database.script.generator.dml.allColumns
import com.intellij.database.script.generator.dml.dmlGenerator
import com.intellij.database.util.DbImplUtilCore
import com.intellij.database.util.ObjectPath
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.jupyter.data.input.getDataInputTableMetadata
import com.intellij.jupyter.core.jupyter.data.input.getHasTableMetadata
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.isJupyterInitialized
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.JupyterSqlVariableName
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.SqlCellMetadata
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.setSqlMetadata
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterDataInputToSqlCellConverter : NotebookCellConverter {
  override fun convertCell(task: NotebookCellConverterTask): Boolean {
    val editor = task.editor
    if (!editor.isJupyterInitialized()) return false
    // Any other pair of old and new cell types returns false without touching the cell.
    if (JupyterCellLinesProvider.Util.getJupyterCellType(task.interval) == JupyterCellType.DATA_INPUT && task.newType.jupyterCellType == JupyterCellType.SQL) {
      return replaceDataInputWithSql(task)
    }
    return false
  }

  private fun replaceDataInputWithSql(task: NotebookCellConverterTask): Boolean {
    val editor = task.editor
    val interval = task.interval
    val proj = editor.project ?: return false
    val notebook = editor.getNotebookFile().notebook
    val cell = notebook.getCellOrNull(interval.ordinal) ?: return false
    if (!getHasTableMetadata(cell)) return false
    val info = cell.getDataInputTableMetadata() ?: return false
    // The data source id and the serialized object path must both be present and must resolve to
    // an existing data source and table element; each failed step returns false.
    val dataSourceUniqueId = info.dataSourceUniqueId ?: return false
    val dataSourceObjectPath = info.tableObjectPath ?: return false
    val objPath = ObjectPath.deserialize(dataSourceObjectPath) ?: return false
    val dataSource = DbPsiFacade.getInstance(proj).findDataSource(dataSourceUniqueId) ?: return false
    val tableElement = dataSource.findElement(objPath) ?: return false
    val dataSourceName = dataSource.name

    val generator = dmlGenerator(dataSource.dbms)

    // The DML task is built with the data source's version and a UI-execution builder for that
    // DBMS. The result is cast to SelectGenerationResult, so its statement is the SELECT text.
    val query = generator.generate(
      allColumns(tableElement).version(dataSource.version).build(
        DbImplUtilCore.createBuilderForUIExec(dataSource.dbms, tableElement)
      ) as DmlTask) as SelectGenerationResult
    val stat = query.statement

    val text =
      NotebookCellLinesEditHelper.getOrNull(editor)?.makeCell(stat, NotebookCellLines.CellType.CODE, "sql") ?: return false
    val intervals = NotebookCellConverter.replaceCellWithUndoSupport(editor, text, interval, NotebookCellLines.get(editor))

    // The replacement can yield several intervals. Each gets metadata naming the original data
    // source and a unique variable name, generated on each pass against the current notebook.
    intervals.forEach {
      val newCell = notebook.getCell(it.ordinal)
      newCell.setSqlMetadata(SqlCellMetadata(dataSourceName,
                                             JupyterSqlVariableName.nameGenerator.makeUniqueName(editor.getNotebookFile().notebook)))
    }

    return true
  }
}
