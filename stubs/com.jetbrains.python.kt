// Stand-in for the host IDE: the Python language and its identifier rules.
package com.jetbrains.python

import com.intellij.lang.Language
import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project

object PythonLanguage : Language("Python") {
  private val keywords = ("False None True and as assert async await break class continue def del elif else except " +
                          "finally for from global if import in is lambda nonlocal not or pass raise return try while with yield").split(" ")
  /**
   * Narrower than Python, which allows combining marks.
   */
  private val identifier = Regex("[\\p{L}_][\\p{L}\\p{N}_]*")

  fun getInstance(): Language = this

  override val namesValidator = object : NamesValidator {
    override fun isIdentifier(name: String, project: Project?) = identifier.matches(name) && name !in keywords
  }
}
