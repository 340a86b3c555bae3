@file:JvmName("JupyterSqlExecutorServiceKt")

package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.openapi.diagnostic.fileLogger

/**
 * Logger shared by top-level functions in this file.
 */
private val LOG = fileLogger()
