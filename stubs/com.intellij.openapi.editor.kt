// Stand-in for the host IDE: a document's text and an editor on it.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class Document(var text: String) {
  /**
   * Unlike the IDE, offsets and lines past the end are not rejected here.
   */
  fun getLineNumber(offset: Int): Int = text.take(offset).count { it == '\n' }
  fun getLineStartOffset(line: Int): Int = text.split('\n').take(line).sumOf { it.length + 1 }
}

class Editor(val project: Project?, val document: Document, val virtualFile: VirtualFile)
