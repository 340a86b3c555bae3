// Stand-in for the host IDE: a notebook cell's PSI, its marker line and its source.
package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getContentText
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost

class JupyterPsiCell(file: PsiFile, marker: String, sourceText: String, offset: Int) :
  PsiElement(file.project, marker + "\n" + sourceText, offset, file), PsiLanguageInjectionHost {
  val cellMarker = PsiElement(project, marker + "\n", offset, this)
  val source = PsiElement(project, sourceText, offset + marker.length + 1, this)

  companion object {
    fun cellsOf(file: PsiFile): List<JupyterPsiCell> = NotebookCellLines.get(file.document).intervals.map {
      JupyterPsiCell(file, it.marker, file.document.getContentText(it).toString(), file.document.getLineStartOffset(it.lines.first))
    }
  }
}
