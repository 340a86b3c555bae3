/*
 * Sends code chunks to a notebook's Jupyter session while limiting how many chunks wait for a
 * reply. The factory gets or creates the session for the notebook file and wraps it in the sender.
 * Each send takes a semaphore permit before running the chunk silently, and returns a Job that
 * completes when the kernel's execute reply gives the permit back. If the execution call throws,
 * the permit is returned at once and the Job is cancelled with that exception as its cause.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterKernelTerminatedException
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterCellExecutor
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.openapi.project.Project
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Semaphore

interface JupyterSqlDataSender {
  /**
   * May suspend until a permit is free, but returns before the kernel replies; the returned Job
   * tracks the reply.
   */
  suspend fun send(chunkCode: String): Job
}

interface JupyterSqlDataSenderFactory {
  suspend fun create(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterSqlDataSender
}

/**
 * Sends code chunks to the kernel, allowing at most MAX_MESSAGES_WAITING_JUPYTER_REPLY (2) chunks
 * without a reply at a time.
 */
internal class JupyterSqlDataSenderImpl(private val jupyterSession: JupyterNotebookSession) : JupyterSqlDataSender {
  private val unrepliedMessagesCounter = Semaphore(MAX_MESSAGES_WAITING_JUPYTER_REPLY)

  override suspend fun send(chunkCode: String): Job {
    // A child of the caller's job, so cancelling the caller also cancels it.
    val job = Job(coroutineContext.job)
    // With the limit of 2, a third call suspends here until an earlier chunk's reply releases a
    // permit.
    unrepliedMessagesCounter.acquire()
    try {
      JupyterCellExecutor.silentExecuteViaSession(jupyterSession, chunkCode, listOf(object : JupyterExecutionCallbackAdapter() {
        override fun onExecuteReply(message: JupyterMessage) {
          unrepliedMessagesCounter.release()
          job.complete()

          finalizeCallback.invoke()
        }
      }))
    }
    catch (ex : JupyterKernelTerminatedException) {
      unrepliedMessagesCounter.release()
      job.cancel( message = "jupyter session $jupyterSession was cancelled", cause = ex )
    }
    catch (t : Throwable) {
      unrepliedMessagesCounter.release()
      job.cancel( message = "unknown exception", cause = t )
    }
    return job
  }

  object Factory : JupyterSqlDataSenderFactory {
    override suspend fun create(project: Project, notebookVirtualFile: BackedNotebookVirtualFile): JupyterSqlDataSender {
      // A null session becomes an IllegalStateException thrown from create.
      val jupyterSession = (JupyterRuntimeService.getInstance(project).getOrCreateSession(notebookVirtualFile)
        ?: throw IllegalStateException("Can't create Jupyter session"))
      //todo: switch to a dedicated session
      return JupyterSqlDataSenderImpl(jupyterSession)
    }
  }

  companion object {
    //todo: Fix the value, it should depend on: HTTP connection, size of code (could be dozen megabytes), size of result
    private const val MAX_MESSAGES_WAITING_JUPYTER_REPLY = 2
  }
}
