// Stand-in for the host IDE: the notebook file of an editor.
package com.intellij.jupyter.core.jupyter.helper

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.editor.Editor

fun Editor.getNotebookFile(): BackedNotebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile)!!
