package com.intellij.pycharm.ds.jupyter.customCells

import com.intellij.database.Dbms
import com.intellij.database.dataSource.DataSourceFun
import com.intellij.ide.plugins.PluginLoader
import com.intellij.internal.statistic.eventLog.loggedEvents
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.pycharm.ds.jupyter.customCells.sql.fus.SQLCellExecutionOutputType
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.JupyterDBSqlTaskData
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.JupyterSqlDataConsumerConfig
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.JupyterSqlDataSenderImpl
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.JupyterSqlExecutorService
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.findDataBaseByName
import com.intellij.pycharm.ds.jupyter.customCells.sql.run.jupyterSqlData
import java.sql.DriverManager
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SqlCellRunTest {
  private val host = TestHost()

  /**
   * Reads only the newest logged event, so call it right after the run in question.
   */
  private fun lastOutputType() = loggedEvents.last().second["sql_output_type"]

  /**
   * Base64 text has no single quote, so the first quote after "b64decode('" ends the payload.
   */
  private fun csvOf(code: String) = String(Base64.getDecoder().decode(code.substringAfter("b64decode('").substringBefore("'")))

  @Test
  fun `database cell sends its table to the kernel as a data frame and shows it`() {
    // The value holds a comma and a double quote, so the CSV must quote it and double the inner
    // quote.
    val file = host.open(sqlCell("SELECT n, 'a,\"b' AS s FROM generate_series(1, 12) AS n", "db", "df"))
    host.run(file, 0)
    // Twelve rows arrive in a single part, followed by the line that shows the variable.
    val (part, show) = host.kernel(file).received
    assertTrue(part.startsWith("df = "))
    assertEquals("n,s\n" + (1..12).joinToString("") { "$it,\"a,\"\"b\"\n" }, csvOf(part))
    assertEquals("df", show)
    assertEquals("OK", host.status(0))
    // Counts are logged in bounded buckets rather than exactly, so 12 rows appear as 10.
    assertEquals(mapOf("lang" to Dbms.POSTGRES.dialect, "table_columns_count" to 0, "table_rows_count" to 10, "sql_output_type" to SQLCellExecutionOutputType.TABLE),
                 loggedEvents.last().second)
  }

  @Test
  fun `database results in parts, several tables, no table and errors`() = runBlocking {
    val file = host.open(sqlCell("SELECT 1 AS a; SELECT 2 AS b", "db", "two"), sqlCell("CREATE TEMP TABLE t(x int)", "db", "none"),
                         sqlCell("SELECT * FROM no_such_table", "db", "bad"))
    val dataSource = findDataBaseByName(host.project, "db")!!
    // The task data names the result "big" and takes a fresh time stamp from the file's SQL data.
    val data = JupyterDBSqlTaskData(dataSource, "big", file.jupyterSqlData.time.generateNew())
    val shown = host.project.getService(JupyterSqlExecutorService::class.java)
      .processSqlRequest(DataSourceFun.getLocalDataSource(dataSource)!!, "SELECT n FROM generate_series(1, 100) AS n", data, file, JupyterSqlDataConsumerConfig(120))
    val parts = host.kernel(file).received.toList()
    assertEquals("big", shown)
    // The first part assigns "big", and each later part concatenates onto it.
    assertTrue(parts.size > 1 && parts.drop(1).all { it.startsWith("big = __import__('pandas').concat([big, ") })
    // Joined in order, and with each part's header line dropped, the parts hold exactly 1 to 100.
    assertEquals((1..100).toList(), parts.flatMap { csvOf(it).lines().drop(1).filter(String::isNotEmpty).map(String::toInt) })

    // Each output type is read right after its own run, before the next run logs another event.
    val outputTypes = (0..2).map { host.run(file, it); lastOutputType() }
    assertEquals(listOf(SQLCellExecutionOutputType.MANY_TABLES, SQLCellExecutionOutputType.EMPTY, SQLCellExecutionOutputType.ERROR), outputTypes)
    // Skips the parts sent by processSqlRequest above.
    val received = host.kernel(file).received.drop(parts.size)
    // With two statements, only the first result table is sent and then shown. The DDL cell sends
    // nothing, so three messages arrive in all.
    assertEquals("a\n1\n", csvOf(received[0]))
    assertEquals("two", received[1])
    assertTrue(received[2].startsWith("raise Exception('ERROR: relation \"no_such_table\" does not exist"), received[2])
    assertEquals(3, received.size)
    // A failing query still leaves its cell at "OK", because the error is reported through the
    // kernel.
    assertEquals(listOf("OK", "OK", "OK"), (0..2).map(host::status))
  }

  @Test
  fun `data frame cell sends the duckdb query to the kernel`() {
    val file = host.open(sqlCell("SELECT * FROM df WHERE name = 'x'", null, "result"))
    host.run(file, 0)
    // The query goes into a Python string literal with its single quotes escaped. The result is
    // then shown.
    assertEquals(listOf("result = __import__(\"duckdb\").execute('SELECT * FROM df WHERE name = \\'x\\'').fetchdf()\nresult"), host.kernel(file).received)
  }

  @Test
  fun `cell mistakes raise the message in Python and an empty cell finishes OK`() {
    // Missing variable, unknown data source, and a blank source.
    val file = host.open(sqlCell("SELECT 1", "db", null), sqlCell("SELECT 1", "nowhere", "df"), sqlCell("  ", "db", "df"))
    host.run(file, 0, 1, 2)
    // The blank cell sends nothing, so only two messages are expected.
    assertEquals(listOf("raise Exception('The SQL cell has no variable name for its result: set one')",
                        "raise Exception('The data source \\'nowhere\\' is not in this project: choose one of its data sources for the SQL cell')"),
                 host.kernel(file).received)
    assertEquals("OK", host.status(2))
  }

  @Test
  fun `interrupt skips tasks created before it and cancels a running query`() = runBlocking {
    // Emptying the table lets the check below see only this test's rows.
    runSql("CREATE TABLE IF NOT EXISTS interrupted(x int); DELETE FROM interrupted")
    val file = host.open(sqlCell("INSERT INTO interrupted VALUES (1)", "db", "df"), sqlCell("SELECT pg_sleep(30)", "db", "df"))
    val executor = PluginLoader.extensions<JupyterTaskExecutor>().single()
    val task = executor.createTasksIfApplicable(host.project, file, file.document, NotebookIntervalPointer(file.document, 0))!!.single()
    // The interrupt comes after the task was created, so running the task must skip the insert and
    // give no next task.
    executor.interruptExecution(host.project, file)
    val result = executor.executeIfApplicable(task) as JupyterTaskExecutorResult.FinishedSuccessfully
    assertEquals(null, result.next)
    assertEquals(false, DriverManager.getConnection(jdbcUrl).use { it.createStatement().executeQuery("SELECT * FROM interrupted").next() })

    // pg_sleep(30) runs on another thread while the interrupt is sent. The five-second join shows
    // that the query was cancelled, not waited out.
    val running = launch(Dispatchers.Default) { host.run(file, 1) }
    delay(1000)
    executor.interruptExecution(host.project, file)
    withTimeout(5000) { running.join() }
    assertEquals(emptyList<String>(), host.kernel(file).received)
  }

  @Test
  fun `a failed send frees its slot and cancels its job`() = runBlocking {
    val file = host.open()
    val sender = JupyterSqlDataSenderImpl.Factory.create(host.project, file)
    // While the kernel is terminated, every send should end as a cancelled job. The timeout
    // catches a send that hangs because its slot was never freed.
    host.kernel(file).terminated = true
    withTimeout(5000) {
      assertTrue(List(3) { sender.send("lost") }.all { it.isCancelled })
      host.kernel(file).terminated = false
      sender.send("sent").join()
    }
    // None of the "lost" sends reaches the kernel.
    assertEquals(listOf("sent"), host.kernel(file).received)
  }
}
