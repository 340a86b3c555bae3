package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.openapi.util.Key

sealed interface JupyterSqlTaskData {
  val variableName: String
  val creationTime: Int

  companion object {
    /**
     * Key under which SQL task data is stored in a JupyterExecutionTask's options.
     */
    internal val keyJupyterSqlTaskData = Key.create<JupyterSqlTaskData>("com.intellij.pycharm.ds.jupyter.customCells.sql.run.jupyterExecutionTaskData")
  }
}
