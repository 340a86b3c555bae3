@file:JvmName("JupyterSqlTaskDataKt")

package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask

/**
 * Null when the task carries no SQL data.
 */
val JupyterExecutionTask.sqlData: JupyterSqlTaskData? get() = options[JupyterSqlTaskData.keyJupyterSqlTaskData]
