/*
 * Turns a file name into a candidate dataframe variable name, and checks candidates against Python
 * identifier rules using the platform's names validator for the Python language.
 */
package com.intellij.pycharm.ds.jupyter.customCells.data.input

import com.intellij.jupyter.core.editor.handlers.DataframeVariableNameSuggester
import com.intellij.lang.LanguageNamesValidation
import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project
import com.jetbrains.python.PythonLanguage

object PythonDataframeVariableNameSuggester : DataframeVariableNameSuggester {
  override fun suggestVariableName(fileNameWithoutExtension: String): String {
    // Example: "my data-set" becomes "my_data_set"; dots and leading digits are left as they are.
    return fileNameWithoutExtension.replace(DELIMITERS_REGEX, "_")
  }

  override fun isValidIdentifier(name: String, project: Project?): Boolean {
    return namesValidator.isIdentifier(name, project)
  }

  private val DELIMITERS_REGEX = "[\\s-]".toRegex()
  private val namesValidator: NamesValidator = LanguageNamesValidation.INSTANCE.forLanguage(PythonLanguage.getInstance())
}
