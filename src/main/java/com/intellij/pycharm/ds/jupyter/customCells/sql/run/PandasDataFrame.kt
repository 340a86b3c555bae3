package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper

class PandasDataFrame private constructor(private val bytes : ByteArray, val partNumber: PartNumber) {
  companion object {
    fun fromUtf8byteArray(bytes: ByteArray, partNumber: PartNumber) = PandasDataFrame(bytes, partNumber)
  }

  /**
   * Scales raw bytes by 8/6, as when bytes are Base64-encoded: 600 bytes give 800.
   */
  val estimatedByteSize : Int get() = bytes.size * 8 / 6

  fun generateCode(variableName : String) : String? {
    // Parts of later tables are skipped and give null.
    if (partNumber.tableNo>0) {
      return null //only the first table produces code
    }
    // Part 0 creates the data frame; later parts add to it.
    return JupyterCodeWrapper.addOrCreateTableDataFrame(variableName, bytes, partNumber.partNo == 0)
  }
}

/** Which table of a result a part belongs to, and its place among that table's parts. */
data class PartNumber(val tableNo: Int, val partNo: Int)

/**
 * Runs the query through duckdb and leaves the variable as the last expression so the cell
 * displays it.
 */
fun generateSqlToDataFrame(sqlQuery: String, pythonVariableName: String): String = """
        ${pythonVariableName} = __import__("duckdb").execute(${JupyterCodeWrapper.wrapString(sqlQuery)}).fetchdf()
        ${pythonVariableName}
      """.trimIndent()
