/*
 * Logs a usage-statistics counter event each time an SQL cell executes. The event carries the data
 * source language, the result table's column and row counts, and the output kind from an
 * SQLCellStatisticsInfo.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

object DSSQLCellDataProviderCollector : CounterUsagesCollector() {
  private val GROUP = EventLogGroup("ds.sql.cell", 1)
  private val DATA_SOURCE_LANGUAGE = EventFields.Language
  /**
   * Column and row counts are reported against these fixed bounds rather than as exact numbers.
   */
  private val TABLE_COLUMNS_COUNT = EventFields.BoundedInt("table_columns_count", intArrayOf(0, 5, 10, 50, 100, 500, 1000, 5000, 10000))
  private val TABLE_ROWS_COUNT = EventFields.BoundedInt("table_rows_count", intArrayOf(0, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000))
  private val OUTPUT_TYPE = EventFields.Enum<SQLCellExecutionOutputType>("sql_output_type")
  /**
   * This is registered as a vararg event, so log() takes field-value pairs; the four pairs passed
   * in logSQLCellExecuted are exactly the fields registered here.
   */
  private val SQL_CELL_EXECUTED_EVENT = GROUP.registerVarargEvent("sql.cell.executed", DATA_SOURCE_LANGUAGE, TABLE_COLUMNS_COUNT, TABLE_ROWS_COUNT, OUTPUT_TYPE)

  @JvmStatic
  fun logSQLCellExecuted(statisticsInfo: SQLCellStatisticsInfo) {
    SQL_CELL_EXECUTED_EVENT.log(
      DATA_SOURCE_LANGUAGE with statisticsInfo.dataSourceLanguage,
      TABLE_COLUMNS_COUNT with statisticsInfo.tableColumnsCount,
      TABLE_ROWS_COUNT with statisticsInfo.tableRowsCount,
      OUTPUT_TYPE with statisticsInfo.outputType
    )
  }

  /**
   * The platform identifies this collector's events by this group, with its name and version 1.
   */
  override fun getGroup(): EventLogGroup {
    return GROUP
  }
}
