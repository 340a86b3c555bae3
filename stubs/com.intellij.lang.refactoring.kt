// Stand-in for the host IDE: identifier checks of a language.
package com.intellij.lang.refactoring

import com.intellij.openapi.project.Project

interface NamesValidator {
  fun isIdentifier(name: String, project: Project?): Boolean
}
