// Stand-in for the host IDE: languages and their name validators.
package com.intellij.lang

import com.intellij.lang.refactoring.NamesValidator

/**
 * Unlike the IDE, a second language with the same id is not rejected here.
 */
abstract class Language(val id: String) {
  open val namesValidator: NamesValidator? get() = null
  override fun toString() = id
}

class LanguageNamesValidation private constructor() {
  fun forLanguage(language: Language): NamesValidator = language.namesValidator ?: error("no names validator for $language")

  companion object {
    val INSTANCE = LanguageNamesValidation()
  }
}
