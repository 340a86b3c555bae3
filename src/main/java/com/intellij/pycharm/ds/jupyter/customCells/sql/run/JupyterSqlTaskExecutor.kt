/*
 * Runs SQL notebook cells by turning them into Jupyter execution tasks and then into Python code
 * for the kernel. createTasksIfApplicable checks that a cell is an SQL cell and clears its
 * outputs. It then attaches either database or dataframe task data, stamped with a fresh creation
 * time, or it builds a task that raises a Python error. executeIfApplicable later receives that
 * task and drops it if it was created before the notebook's last interrupt. Otherwise it converts
 * the SQL into Python and returns that code as a follow-up task, updating the progress inlay on
 * the EDT. interruptExecution records the interrupt time that this staleness check compares
 * against.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.database.dataSource.DataSourceFun
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCodeWrapper
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.pycharm.ds.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.pycharm.ds.jupyter.customCells.JupyterSqlPluginSettings
import com.intellij.pycharm.ds.jupyter.customCells.sql.metadata.getSqlMetadataOrDefault
import com.intellij.util.io.await

import java.time.ZonedDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Open so that subclasses can supply their own data consumer config through getDataConsumerConfig.
 */
internal open class JupyterSqlTaskExecutor : JupyterTaskExecutor {
  override fun createTasksIfApplicable(
    project: Project,
    notebookVirtualFile: BackedNotebookVirtualFile,
    document: Document,
    cellPointer: NotebookIntervalPointer,
  ): List<JupyterExecutionTask>? {
    // Replaces the cell execution with Python code that raises the given error
    fun makeTaskWhichShowsError(errorMessage: String): List<JupyterExecutionTask> {
      // The error task attaches no JupyterSqlTaskData, unlike the task built at the end, so it
      // goes to the kernel as ordinary Python that raises the message inside the cell.
      return listOf(
        JupyterExecutionTask(
          source = JupyterCodeWrapper.raisePythonException(errorMessage),
          sourceCfg = JupyterExecutionTask.Options.cellExecution(cellPointer),
          onPlainTextAnswer = { e: Exception ->
            JupyterNotification.displayAndLogError(project, e)
          },
          notebookVirtualFile = notebookVirtualFile,
          affectedVFile = notebookVirtualFile,
          project = project
        )
      )
    }

    // A null result means this executor does not handle the cell, so other executors may take it.
    if (!isEnabled()) return null
    // The pointer may no longer resolve to a cell, for example after the cell is deleted.
    val cell = cellPointer.get() ?: return null
    if (JupyterCellLinesProvider.Util.getJupyterCellType(cell) != JupyterCellType.SQL) return null
    val jupyterCell = notebookVirtualFile.notebook.getCell(cell.ordinal)
    // Outputs are cleared before any later check, so even a cell that ends in an error task loses
    // its previous results.
    jupyterCell.setOutputs(null)
    val metadata = jupyterCell.getSqlMetadataOrDefault()
    val dataSourceName = metadata.dataSourceName
    // A missing variable name gives an error task rather than null, so the user sees the message
    // in the cell instead of the cell being skipped.
    val targetVariableName = metadata.variableName
                             ?: return makeTaskWhichShowsError(
                               JupyterCustomCellsBundle.message("jupyter.sql.data.source.selection.error.no.variable.name")
                             )

    // With no data source name the query targets Python dataframes; otherwise the name must match
    // a database. Both branches take a new creation time from generateNew for the interrupt check
    // in executeIfApplicable.
    val data = when {
                 dataSourceName == null -> {
                   JupyterDataFrameSqlTaskData(
                     targetVariableName,
                     notebookVirtualFile.jupyterSqlData.time.generateNew()
                   )
                 }
                 else ->{
                   val dataSource = findDataBaseByName(project, dataSourceName)
                                    ?: return makeTaskWhichShowsError(JupyterCustomCellsBundle.message(
                                                                "jupyter.sql.data.source.selection.error",
                                                                dataSourceName))
                   JupyterDBSqlTaskData(
                   dataSource,
                   targetVariableName,
                   notebookVirtualFile.jupyterSqlData.time.generateNew()
                   )
                 }
               }
    // The task sends the cell's raw text and carries the chosen data under keyJupyterSqlTaskData
    // for executeIfApplicable to read.
    val sqlTask = JupyterExecutionTask(
      source = document.getContentText(cell).toString(),
      sourceCfg = JupyterExecutionTask.Options.cellExecution(cellPointer)
        .withData(JupyterSqlTaskData.keyJupyterSqlTaskData, data),
      onPlainTextAnswer = { e: Exception ->
        JupyterNotification.displayAndLogError(project, e)
      },
      notebookVirtualFile = notebookVirtualFile,
      affectedVFile = notebookVirtualFile,
      project = project
    )
    return listOf(sqlTask)
  }


  override suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult? {
    // Tasks without SQL data are left to other executors by returning null.
    val data = task.sqlData ?: return null
    val project = task.project ?: return JupyterTaskExecutorResult.Failed("project was disposed already")
    // Tasks created before the last interrupt are reported as successful without running. For
    // example, a task created at time 5 is skipped after an interrupt at time 7.
    if (data.creationTime < task.notebookVirtualFile.jupyterSqlData.lastInterruptedTime.value) {
      return JupyterTaskExecutorResult.FinishedSuccessfully()
    }


    // The !! relies on cellExecution options carrying a pointer, which holds for the tasks built
    // in createTasksIfApplicable.
    val cellPointer = task.options.cellPointer!!
    // An earlier start time is reused when one is present, so the inlay measures the whole run and
    // not only this stage.
    val startTime = task.options[JupyterInlayProgressStatusManager.keyStartTime] ?: ZonedDateTime.now()

    val sqlSource = task.source.await()
    // For a blank cell the inlay is started and stopped at once with OK, so the cell shows a
    // finished run without any code being executed.
    if (sqlSource.isNullOrBlank()) {
      withContext(Dispatchers.EDT) {
        JupyterInlayProgressStatusManager.getInstance(project)
          .executionStarted(
            cellPointer = cellPointer,
            file = task.notebookVirtualFile,
            startTime = startTime
          )
        JupyterInlayProgressStatusManager.getInstance(project).executionStopped(
          cellPointer = cellPointer,
          file = task.notebookVirtualFile,
          jupyterExecutionStatus = JupyterExecutionStatus.OK,
        )
      }
      return JupyterTaskExecutorResult.FinishedSuccessfully()
    }

    return when (data) {
      is JupyterDBSqlTaskData -> {
        // When no local data source can be resolved, the task fails before the progress inlay has
        // been started.
        val localDataSource = DataSourceFun.getLocalDataSource(data.dataSource)
                              ?: return JupyterTaskExecutorResult.Failed("no localDataSource")
        withContext(Dispatchers.EDT) {
          JupyterInlayProgressStatusManager.getInstance(project)
            .executionStarted(
              cellPointer = cellPointer,
              file = task.notebookVirtualFile,
              startTime = startTime
            )
        }

        // The service handles the query against the database and may return Python code for the
        // kernel. A null result means nothing is left to run, so the inlay is stopped with OK.
        val pythonCode = project.serviceAsync<JupyterSqlExecutorService>().processSqlRequest(
          dataSource = localDataSource,
          source = sqlSource,
          jupyterSqlTaskData = data,
          notebookVirtualFile = task.notebookVirtualFile,
          dataConsumerConfig = getDataConsumerConfig()

        )
        return when (pythonCode) {
          null -> {
            withContext(Dispatchers.EDT) {
              JupyterInlayProgressStatusManager.getInstance(project).executionStopped(
                cellPointer = cellPointer,
                file = task.notebookVirtualFile,
                jupyterExecutionStatus = JupyterExecutionStatus.OK,
              )
            }
            JupyterTaskExecutorResult.FinishedSuccessfully()
          }
          else -> makePythonTask(pythonCode, task, project, cellPointer, startTime)
        }
      }
      is JupyterDataFrameSqlTaskData -> {
        withContext(Dispatchers.EDT) {
          JupyterInlayProgressStatusManager.getInstance(project)
            .executionStarted(
              cellPointer = cellPointer,
              file = task.notebookVirtualFile,
              startTime = startTime
            )
        }
        // Dataframe mode builds the Python directly from the SQL text and the target variable,
        // with no database call.
        val pythonCode = generateSqlToDataFrame(sqlSource, data.variableName)
        return makePythonTask(pythonCode, task, project, cellPointer, startTime)
      }
    }
  }

  private fun makePythonTask(
    pythonCode: String,
    task: JupyterExecutionTask,
    project: Project,
    cellPointer: NotebookIntervalPointer,
    startTime: ZonedDateTime,
  ): JupyterTaskExecutorResult {
    // The follow-up task carries the start time but no SQL data, so it is treated as plain Python.
    // Its affected file is the session's file, while the earlier tasks used the notebook file.
    val pythonTask = JupyterExecutionTask(
      source = pythonCode,
      sourceCfg = JupyterExecutionTask.Options.cellExecution(cellPointer)
        .withData(JupyterInlayProgressStatusManager.keyStartTime, startTime),
      onPlainTextAnswer = { e: Exception ->
        JupyterNotification.displayAndLogError(project, e)
      },
      notebookVirtualFile = task.notebookVirtualFile,
      affectedVFile = task.virtualFileForSession,
      project = project
    )
    return JupyterTaskExecutorResult.FinishedSuccessfully(pythonTask)
  }

  /**
   * Subclasses override this to change how query results are consumed; by default it returns the
   * default config.
   */
  protected open fun getDataConsumerConfig(): JupyterSqlDataConsumerConfig {
    return JupyterSqlDataConsumerConfig.getDefaultConfig()
  }

  /**
   * Nothing to undo, because SQL tasks hold no state that needs cleaning up when they are
   * canceled.
   */
  override fun onTasksCanceled(
    taskWithError: JupyterExecutionTask,
    canceledTasks: List<JupyterExecutionTask>,
  ) {
    // no actions required
  }

  /**
   * Updating the interrupt time makes every SQL task created before it count as stale in
   * executeIfApplicable.
   */
  override fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile) {
    notebookVirtualFile.jupyterSqlData.updateInterruptedTime()
  }

  /**
   * The global plugin setting is read on every call, so changing it affects the next cell that
   * runs.
   */
  private fun isEnabled(): Boolean {
    return JupyterSqlPluginSettings.isEnabled
  }
}
