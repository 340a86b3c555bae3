@file:JvmName("JupyterSqlTaskNotebookDataKt")

package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key

private val key = Key.create<JupyterSqlTaskNotebookData>("com.intellij.pycharm.ds.jupyter.customCells.sql.run.jupyterExecutionTaskData")
/**
 * putUserDataIfAbsent makes racing callers share one instance per file.
 */
val BackedNotebookVirtualFile.jupyterSqlData: JupyterSqlTaskNotebookData get() = file.getUserData(key) ?: file.putUserDataIfAbsent(key, JupyterSqlTaskNotebookData())
