// Stand-in for the host IDE: notebook cell execution; runs a cell through the registered task executors and the kernel.
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.ide.plugins.PluginLoader
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getContentText
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.io.await
import java.time.ZonedDateTime
import java.util.Base64
import java.util.concurrent.CompletableFuture

object JupyterCodeWrapper {
  /** A Python string literal of the text. */
  fun wrapString(text: String): String = text.map {
    when (it) { '\\' -> "\\\\"; '\'' -> "\\'"; '\n' -> "\\n"; '\r' -> "\\r"; '\t' -> "\\t"; else -> it.toString() }
  }.joinToString("", "'", "'")

  fun raisePythonException(message: String) = "raise Exception(${wrapString(message)})"

  /** Python that reads the Base64 of the CSV bytes into a data frame, or appends them to it. */
  fun addOrCreateTableDataFrame(variableName: String, csvBytes: ByteArray, create: Boolean): String {
    val part = "__import__('pandas').read_csv(__import__('io').BytesIO(__import__('base64').b64decode('" +
               Base64.getEncoder().encodeToString(csvBytes) + "')))"
    return if (create) "$variableName = $part" else "$variableName = __import__('pandas').concat([$variableName, $part], ignore_index=True)"
  }
}

enum class JupyterExecutionStatus { OK }

class JupyterExecutionTask(
  source: String,
  sourceCfg: Options,
  val onPlainTextAnswer: (Exception) -> Unit,
  val notebookVirtualFile: BackedNotebookVirtualFile,
  affectedVFile: VirtualFile,
  val project: Project?,
) {
  val source: CompletableFuture<String> = CompletableFuture.completedFuture(source)
  val options = sourceCfg
  val virtualFileForSession = affectedVFile

  class Options private constructor(val cellPointer: NotebookIntervalPointer?, private val data: Map<Key<*>, Any?>) {
    fun <T> withData(key: Key<T>, value: T) = Options(cellPointer, data + (key to value))

    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: Key<T>): T? = data[key] as T?

    companion object {
      fun cellExecution(pointer: NotebookIntervalPointer) = Options(pointer, emptyMap())
    }
  }
}

sealed class JupyterTaskExecutorResult {
  class Failed(val message: String) : JupyterTaskExecutorResult()
  class FinishedSuccessfully(val next: JupyterExecutionTask? = null) : JupyterTaskExecutorResult()
}

interface JupyterTaskExecutor {
  fun createTasksIfApplicable(project: Project, notebookVirtualFile: BackedNotebookVirtualFile, document: Document,
                              cellPointer: NotebookIntervalPointer): List<JupyterExecutionTask>?
  suspend fun executeIfApplicable(task: JupyterExecutionTask): JupyterTaskExecutorResult?
  fun onTasksCanceled(taskWithError: JupyterExecutionTask, canceledTasks: List<JupyterExecutionTask>)
  fun interruptExecution(project: Project, notebookVirtualFile: BackedNotebookVirtualFile)
}

object JupyterCellExecutor {
  fun silentExecuteViaSession(session: JupyterNotebookSession, code: String, callbacks: List<JupyterExecutionCallbackAdapter>) =
    session.execute(code, callbacks)

  /** Runs a code cell: the executors' tasks (else the cell's text) in turn, each followed by the task it hands on. */
  suspend fun runCell(project: Project, file: BackedNotebookVirtualFile, ordinal: Int) {
    val pointer = NotebookIntervalPointer(file.document, ordinal)
    val interval = pointer.get() ?: return
    if (interval.type != NotebookCellLines.CellType.CODE) return
    val executors = PluginLoader.extensions<JupyterTaskExecutor>()
    val tasks = executors.firstNotNullOfOrNull { it.createTasksIfApplicable(project, file, file.document, pointer) }
                ?: listOf(JupyterExecutionTask(file.document.getContentText(interval).toString(), JupyterExecutionTask.Options.cellExecution(pointer),
                                               {}, file, file, project))
    for (first in tasks) {
      var task: JupyterExecutionTask? = first
      while (task != null) {
        val current: JupyterExecutionTask = task
        val result = executors.firstNotNullOfOrNull { it.executeIfApplicable(current) } ?: runOnKernel(project, current)
        if (result is JupyterTaskExecutorResult.Failed) return System.err.println("cell $ordinal failed: ${result.message}")
        task = (result as JupyterTaskExecutorResult.FinishedSuccessfully).next
      }
    }
  }

  private suspend fun runOnKernel(project: Project, task: JupyterExecutionTask): JupyterTaskExecutorResult {
    val progress = JupyterInlayProgressStatusManager.getInstance(project)
    val pointer = task.options.cellPointer!!
    progress.executionStarted(pointer, task.notebookVirtualFile, task.options[JupyterInlayProgressStatusManager.keyStartTime] ?: ZonedDateTime.now())
    JupyterRuntimeService.getInstance(project).getOrCreateSession(task.notebookVirtualFile)!!.execute(task.source.await()!!, emptyList())
    progress.executionStopped(pointer, task.notebookVirtualFile, JupyterExecutionStatus.OK)
    return JupyterTaskExecutorResult.FinishedSuccessfully()
  }
}
