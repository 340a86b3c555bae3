/*
 * Keeps per-notebook SQL run state on the notebook file: a counter that gives increasing times,
 * and a state flow with the latest interruption time. updateInterruptedTime stamps a fresh time,
 * and max keeps the flow from going backwards.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.run

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class JupyterSqlTaskNotebookData {
  val time = TimestampGenerator()
  private val _lastInterruptedTime = MutableStateFlow(-1) //until first execution has nothing to interrupt yet
  val lastInterruptedTime: StateFlow<Int> get() = _lastInterruptedTime

  suspend fun awaitInterruptionAfter(time : Int) {
    // A run created at time 3 resumes when an interruption stamped 5 arrives; older values such as
    // -1 or 2 are ignored.
    lastInterruptedTime.first { it > time }
  }

  fun updateInterruptedTime() {
    val newTime = time.generateNew()
    _lastInterruptedTime.update { prev -> max(newTime, prev)}
  }
}

/** Gives 0, 1, 2, … in the order of the calls, from any thread. */
class TimestampGenerator {
  private val last = AtomicInteger(-1)

  fun generateNew(): Int = last.incrementAndGet()
}

private val key = Key.create<JupyterSqlTaskNotebookData>("com.intellij.pycharm.ds.jupyter.customCells.sql.run.jupyterExecutionTaskData")
/**
 * putUserDataIfAbsent keeps a single instance if two callers race.
 */
val BackedNotebookVirtualFile.jupyterSqlData: JupyterSqlTaskNotebookData get() = file.getUserData(key) ?: file.putUserDataIfAbsent(key, JupyterSqlTaskNotebookData())
