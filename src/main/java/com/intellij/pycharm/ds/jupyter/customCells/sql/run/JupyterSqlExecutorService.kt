package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.util.DbSqlUtil
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import com.intellij.pycharm.ds.jupyter.customCells.JupyterSqlPluginSettings
import com.intellij.pycharm.ds.jupyter.customCells.sql.fus.DSSQLCellDataProviderCollector
import com.intellij.pycharm.ds.jupyter.customCells.sql.fus.SQLCellExecutionOutputType
import com.intellij.pycharm.ds.jupyter.customCells.sql.fus.SQLCellStatisticsInfo
import java.io.ByteArrayOutputStream
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Logger for the SQL cell runs in this file.
 */
private val LOG = fileLogger()

/**
 * The largest part of a result that is sent to the kernel at once, in the bytes that
 * PandasDataFrame.estimatedByteSize counts.
 */
class JupyterSqlDataConsumerConfig(val maxPartByteSize: Int) {
  companion object {
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes per part.
     */
    fun getDefaultConfig() = JupyterSqlDataConsumerConfig(4 * 1024 * 1024)
  }
}

/**
 * Runs SQL cells on a database: the first table of the result reaches the kernel as a pandas data
 * frame, sent in parts.
 */
class JupyterSqlExecutorService(private val project: Project) {
  /**
   * Gives the Python that shows the variable when a table came back, null when none did or the run
   * was interrupted, and Python raising the database's message on an SQL error.
   */
  suspend fun processSqlRequest(
    dataSource: LocalDataSource,
    source: String,
    jupyterSqlTaskData: JupyterDBSqlTaskData,
    notebookVirtualFile: BackedNotebookVirtualFile,
    dataConsumerConfig: JupyterSqlDataConsumerConfig,
  ): String? {
    // A database kind without a known language is counted under the plug-in's default language.
    val statistics = SQLCellStatisticsInfo(DbSqlUtil.getLanguage(dataSource.dbms) ?: JupyterSqlPluginSettings.getDefaultLanguage())
    val sender = JupyterSqlDataSenderImpl.Factory.create(project, notebookVirtualFile)
    val hasTable = try {
      withContext(Dispatchers.IO) {
        dataSource.connect().use { connection ->
          connection.createStatement().use { statement ->
            coroutineScope {
              val query = async { sendTables(statement, source, jupyterSqlTaskData.variableName, sender, dataConsumerConfig, statistics) }
              // The statement is cancelled after the query's coroutine, so its error reads as the interruption.
              val interruption = launch {
                notebookVirtualFile.jupyterSqlData.awaitInterruptionAfter(jupyterSqlTaskData.creationTime)
                query.cancel()
                statement.cancel()
              }
              try {
                // A cancel by the interruption leaves this scope active, so the result is null; if
                // the caller itself was cancelled, ensureActive rethrows.
                query.await()
              }
              catch (e: CancellationException) {
                ensureActive()
                null
              }
              finally {
                // Stops waiting for an interruption once the query is over, so coroutineScope can
                // return.
                interruption.cancel()
              }
            }
          }
        }
      } ?: return null
    }
    catch (e: SQLException) {
      LOG.warn("SQL cell failed", e)
      statistics.outputType = SQLCellExecutionOutputType.ERROR
      DSSQLCellDataProviderCollector.logSQLCellExecuted(statistics)
      // The database's message is raised in Python; a null message falls back to toString.
      return JupyterCodeWrapper.raisePythonException(e.message ?: e.toString())
    }
    DSSQLCellDataProviderCollector.logSQLCellExecuted(statistics)
    return if (hasTable) jupyterSqlTaskData.variableName else null
  }

  /** Sends every table of the statement's result and waits for the replies; false when no table came back. */
  private suspend fun sendTables(
    statement: Statement,
    source: String,
    variableName: String,
    sender: JupyterSqlDataSender,
    config: JupyterSqlDataConsumerConfig,
    statistics: SQLCellStatisticsInfo,
  ): Boolean {
    val replies = mutableListOf<Job>()
    var tableNo = 0
    try {
      // JDBC ends the results when there is no result set and the update count is -1; update
      // counts themselves are skipped.
      var isResultSet = statement.execute(source)
      while (isResultSet || statement.updateCount != -1) {
        if (isResultSet) statement.resultSet.use { rows ->
          val rowCount = sendTable(rows, tableNo, variableName, sender, config, replies)
          // Post-increment: only the first table sets the statistics, and tableNo ends as the
          // number of tables.
          if (tableNo++ == 0) {
            statistics.tableColumnsCount = rows.metaData.columnCount
            statistics.tableRowsCount = rowCount
          }
        }
        isResultSet = statement.moreResults
      }
    }
    catch (e: SQLException) {
      // An SQLException caused by statement.cancel turns into the coroutine's
      // CancellationException here; other SQL errors are rethrown.
      currentCoroutineContext().ensureActive()
      throw e
    }
    // All replies are awaited before the run counts as done.
    replies.joinAll()
    statistics.outputType = when (tableNo) {
      0 -> SQLCellExecutionOutputType.EMPTY
      1 -> SQLCellExecutionOutputType.TABLE
      else -> SQLCellExecutionOutputType.MANY_TABLES
    }
    return tableNo > 0
  }

  /** Sends the rows as CSV parts, each with the header line; gives the row count. */
  private suspend fun sendTable(
    rows: ResultSet,
    tableNo: Int,
    variableName: String,
    sender: JupyterSqlDataSender,
    config: JupyterSqlDataConsumerConfig,
    replies: MutableList<Job>,
  ): Int {
    // JDBC columns are numbered from 1.
    val columns = 1..rows.metaData.columnCount
    val header = csvLine(columns.map { rows.metaData.getColumnLabel(it) })
    val part = ByteArrayOutputStream()
    var partNo = 0
    var rowCount = 0

    suspend fun sendPart() {
      // partNo++ numbers parts 0, 1, 2 ...; nothing is sent when generateCode gives null.
      val code = PandasDataFrame.fromUtf8byteArray(header + part.toByteArray(), PartNumber(tableNo, partNo++)).generateCode(variableName)
      if (code != null) replies += sender.send(code)
      part.reset()
    }

    while (rows.next()) {
      val line = csvLine(columns.map { rows.getString(it) })
      // The same 8/6 as PandasDataFrame.estimatedByteSize.
      if (part.size() > 0 && (header.size + part.size() + line.size) * 8 / 6 > config.maxPartByteSize) sendPart()
      part.write(line)
      rowCount++
    }
    // A table without rows still sends its header, so that the data frame exists.
    if (part.size() > 0 || partNo == 0) sendPart()
    return rowCount
  }

  private fun csvLine(values: List<String?>): ByteArray = values.joinToString(",", postfix = "\n") { value ->
    when {
      value == null -> ""
      // Quotes are doubled and the field wrapped: a,"b becomes "a,""b". Null and empty string both
      // give an empty field.
      value.any { it in ",\"\r\n" } -> "\"" + value.replace("\"", "\"\"") + "\""
      else -> value
    }
  }.toByteArray(Charsets.UTF_8)
}
