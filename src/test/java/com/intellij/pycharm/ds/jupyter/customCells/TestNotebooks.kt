/*
 * Shared fixtures for the tests. They read the JDBC URL, run statements on a fresh connection, and
 * build raw nbformat cell maps in the shape a saved notebook holds them. TestHost writes given
 * cells to notebook.ipynb in its temporary directory and reopens it, so each open replaces the
 * previous notebook. It also runs cells and exposes the kernel session and cell statuses.
 */
package com.intellij.pycharm.ds.jupyter.customCells

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.psi.DbDataSource
import com.intellij.database.psi.DbPsiFacade
import com.intellij.ide.plugins.PluginLoader
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import kotlinx.coroutines.runBlocking

/**
 * jdbc.url must be set. A missing property makes this non-null value fail when it is first
 * initialized.
 */
val jdbcUrl: String = System.getProperty("jdbc.url")

fun runSql(sql: String) = DriverManager.getConnection(jdbcUrl).use { it.createStatement().use { statement -> statement.execute(sql) } }

/**
 * The "%%sql" first line and the "sql" metadata keys are what the loader and getSqlMetadata read.
 */
fun sqlCell(source: String, dataSourceName: String?, variableName: String?) =
  mapOf("cell_type" to "code", "source" to "%%sql\n$source", "metadata" to mapOf("sql" to mapOf("dataSourceName" to dataSourceName, "variableName" to variableName)))

/**
 * "db-id" is the unique id of TestHost's data source.
 */
fun dataInputCell(source: String, tableObjectPath: String) = mapOf("cell_type" to "code", "source" to source,
  "metadata" to mapOf("data_input_table" to mapOf("dataSourceUniqueId" to "db-id", "tableObjectPath" to tableObjectPath)))

/** A project with the data source "db" (id "db-id") and the plug-in loaded, as the host sets them up. */
class TestHost {
  val project = Project().also { DbPsiFacade.getInstance(it).dataSources += DbDataSource(LocalDataSource("db", "db-id", jdbcUrl)) }
  val dir: Path = Files.createTempDirectory("notebook")

  // Reading the instances loads the plug-in and its registry defaults before any test code runs.
  init {
    PluginLoader.instances
  }

  fun open(vararg cells: Map<String, Any?>): BackedNotebookVirtualFile {
    val path = dir.resolve("notebook.ipynb")
    ObjectMapper().writeValue(path.toFile(), mapOf("cells" to cells, "metadata" to emptyMap<String, Any>(), "nbformat" to 4, "nbformat_minor" to 5))
    return BackedNotebookVirtualFile.open(path)
  }

  // Runs the given cells one by one, in argument order, and blocks until all are done.
  fun run(file: BackedNotebookVirtualFile, vararg ordinals: Int) = runBlocking { ordinals.forEach { JupyterCellExecutor.runCell(project, file, it) } }

  // The same session comes back for the file on every call, so the received messages pile up
  // across runs.
  fun kernel(file: BackedNotebookVirtualFile) = JupyterRuntimeService.getInstance(project).getOrCreateSession(file)!!

  // Null for a cell that has no status.
  fun status(ordinal: Int) = JupyterInlayProgressStatusManager.getInstance(project).statuses[ordinal]
}
