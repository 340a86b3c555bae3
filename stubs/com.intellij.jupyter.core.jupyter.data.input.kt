// Stand-in for the host IDE: data-input cells; a table cell keeps its table in its notebook metadata.
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DataInputTableMetadata(val dataSourceUniqueId: String?, val tableObjectPath: String?)

fun JupyterCell.getDataInputTableMetadata(): DataInputTableMetadata? = (metadata["data_input_table"] as? Map<*, *>)?.let {
  DataInputTableMetadata(it["dataSourceUniqueId"] as String?, it["tableObjectPath"] as String?)
}

fun getHasTableMetadata(cell: JupyterCell) = cell.getDataInputTableMetadata() != null

interface JupyterDataInputValuesContributorExtensionPoint {
  fun getFiles(project: Project): List<VirtualFile>
  fun getTables(project: Project): List<TableInfo>

  data class TableInfo(val dataSourceUniqueId: String, val dataSourceName: String, val objectPath: String, val name: String, val schema: String?)
}
