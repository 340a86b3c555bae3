/*
 * Resolves localized UI strings from the messages.JupyterCustomCellsBundle resource bundle,
 * substituting any parameters into the message found under the given key.
 */
package com.intellij.pycharm.ds.jupyter.customCells

import com.intellij.DynamicBundle
import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE_FQN = "messages.JupyterCustomCellsBundle"

object JupyterCustomCellsBundle {
  private val BUNDLE: DynamicBundle = DynamicBundle(JupyterCustomCellsBundle::class.java, BUNDLE_FQN)

  @JvmStatic
  fun message(key: String, vararg params: Any): String {
    return BUNDLE.getMessage(key, *params)
  }
}
