// Stand-in for the host IDE: the UI thread, as one confined dispatcher.
package com.intellij.openapi.application

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * This runs on one pooled thread at a time, not on the Swing event thread as in the IDE.
 */
private val edt = Dispatchers.Default.limitedParallelism(1)

val Dispatchers.EDT: CoroutineContext get() = edt
