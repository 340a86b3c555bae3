package com.intellij.pycharm.ds.jupyter.customCells.data.input.run

import com.intellij.database.psi.DbElement
import com.intellij.openapi.util.Key
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.JupyterDBSqlTaskData

// Key refers to JupyterDBSqlTaskData data.
internal val dataSourceTaskKey = Key.create<JupyterDBSqlTaskData>("com.intellij.pycharm.ds.jupyter.customCells.data.input.run.data.source.task.key")


// Key refers to a db table Element.
internal val tableElementTaskKey = Key.create<DbElement>("com.intellij.pycharm.ds.jupyter.customCells.data.input.run.table.element.key")
