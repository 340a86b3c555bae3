package com.intellij.pycharm.ds.jupyter.customCells.sql.metadata

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

/**
 * An SQL cell's settings: the data source it runs on (null for the kernel's data frames) and the
 * variable that receives the result. Kept in the cell's notebook metadata, so they are saved with it.
 */
data class SqlCellMetadata(val dataSourceName: String?, val variableName: String?)

private const val SQL_METADATA_KEY = "sql"

/**
 * Metadata that is not a map reads as null; a non-string value under either key throws
 * ClassCastException.
 */
fun JupyterCell.getSqlMetadata(): SqlCellMetadata? = (metadata[SQL_METADATA_KEY] as? Map<*, *>)?.let {
  SqlCellMetadata(it["dataSourceName"] as String?, it["variableName"] as String?)
}

fun JupyterCell.setSqlMetadata(sqlMetadata: SqlCellMetadata) {
  // Replaces the whole "sql" entry, keeping null values as entries.
  metadata[SQL_METADATA_KEY] = mapOf("dataSourceName" to sqlMetadata.dataSourceName, "variableName" to sqlMetadata.variableName)
}

/**
 * Missing metadata reads as no data source and no variable.
 */
fun JupyterCell.getSqlMetadataOrDefault(): SqlCellMetadata = getSqlMetadata() ?: SqlCellMetadata(null, null)

object JupyterSqlVariableName {
  val nameGenerator = NameGenerator("df")

  /** Gives the base name, or else the first numbered one, that no SQL cell of the notebook uses yet. */
  class NameGenerator(private val baseName: String) {
    fun makeUniqueName(notebook: JupyterNotebook): String {
      val used = notebook.computeCells().mapNotNull { it.getSqlMetadata()?.variableName }.toSet()
      // Example with base "df": if df and df1 are used, gives df2; if only df1 is used, gives df.
      return (sequenceOf(baseName) + generateSequence(1) { it + 1 }.map { "$baseName$it" }).first { it !in used }
    }
  }
}
