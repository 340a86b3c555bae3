/*
 * Describes the SQL cell being run. It is stored in an execution task's options under a key and
 * read back through the sqlData extension. The two data classes separate a run against a database
 * data source from one against the kernel's data frames.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.database.psi.DbDataSource
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.openapi.util.Key

sealed interface JupyterSqlTaskData {
  val variableName: String
  /**
   * Interruptions stamped later than this time end the run.
   */
  val creationTime: Int

  companion object {
    internal val keyJupyterSqlTaskData = Key.create<JupyterSqlTaskData>("com.intellij.pycharm.ds.jupyter.customCells.sql.run.jupyterExecutionTaskData")
  }
}

/** An SQL cell run against a database data source. */
data class JupyterDBSqlTaskData(val dataSource: DbDataSource, override val variableName: String, override val creationTime: Int) : JupyterSqlTaskData

/** An SQL cell run against the kernel's data frames. */
data class JupyterDataFrameSqlTaskData(override val variableName: String, override val creationTime: Int) : JupyterSqlTaskData

val JupyterExecutionTask.sqlData: JupyterSqlTaskData? get() = options[JupyterSqlTaskData.keyJupyterSqlTaskData]
