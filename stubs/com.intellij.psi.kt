// Stand-in for the host IDE: the PSI tree of a notebook's document.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

open class PsiElement(val project: Project, val text: String, val startOffset: Int, private val parent: PsiElement? = null) {
  open val containingFile: PsiFile? get() = parent?.containingFile
  val textRangeInParent: TextRange
    get() = (startOffset - (parent?.startOffset ?: 0)).let { TextRange(it, it + text.length) }
}

class PsiFile(project: Project, val virtualFile: VirtualFile?, val document: Document) : PsiElement(project, document.text, 0) {
  override val containingFile: PsiFile get() = this
}

interface PsiLanguageInjectionHost

class PsiDocumentManager private constructor() {
  fun getDocument(file: PsiFile?): Document? = file?.document

  companion object {
    private val INSTANCE = PsiDocumentManager()
    /**
     * The project is ignored and one shared instance is returned, whereas the platform keeps a
     * separate manager for each project.
     */
    fun getInstance(project: Project) = INSTANCE
  }
}
