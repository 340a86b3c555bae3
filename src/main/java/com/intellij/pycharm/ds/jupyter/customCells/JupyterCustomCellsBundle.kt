package com.intellij.pycharm.ds.jupyter.customCells

import com.intellij.DynamicBundle

object JupyterCustomCellsBundle {
  /**
   * Message keys are looked up in the messages.JupyterCustomCellsBundle resource bundle.
   */
  private val BUNDLE: DynamicBundle = DynamicBundle(JupyterCustomCellsBundle::class.java, "messages.JupyterCustomCellsBundle")

  @JvmStatic
  fun message(key: String, vararg params: Any): String {
    return BUNDLE.getMessage(key, *params)
  }
}
