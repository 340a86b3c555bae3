@file:JvmName("PandasDataFrameKt")

package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper

/**
 * Runs the query through duckdb and leaves the variable as the last expression so the cell
 * displays it.
 */
fun generateSqlToDataFrame(sqlQuery: String, pythonVariableName: String): String = """
        ${pythonVariableName} = __import__("duckdb").execute(${JupyterCodeWrapper.wrapString(sqlQuery)}).fetchdf()
        ${pythonVariableName}
      """.trimIndent()
