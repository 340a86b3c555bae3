@file:JvmName("JupyterCustomCellsBundleKt")

package com.intellij.pycharm.ds.jupyter.customCells

import org.jetbrains.annotations.NonNls

/**
 * Must stay equal to the bundle path passed to DynamicBundle in JupyterCustomCellsBundle.
 */
@NonNls
private const val BUNDLE_FQN = "messages.JupyterCustomCellsBundle"
