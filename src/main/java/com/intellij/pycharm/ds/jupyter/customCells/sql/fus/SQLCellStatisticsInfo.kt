/*
 * Holds one SQL cell execution's statistics; the counts and output type are mutable and default to
 * zero and EMPTY.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.fus

import com.intellij.lang.Language

data class SQLCellStatisticsInfo(
  val dataSourceLanguage: Language,
  var tableColumnsCount: Int = 0,
  var tableRowsCount: Int = 0,
  var outputType: SQLCellExecutionOutputType = SQLCellExecutionOutputType.EMPTY,
)
