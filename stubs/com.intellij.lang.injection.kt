// Stand-in for the host IDE: language injection; the registrar records what is injected where.
package com.intellij.lang.injection

import com.intellij.lang.Language
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost

interface MultiHostInjector {
  fun getLanguagesToInject(registrar: MultiHostRegistrar, cell: PsiElement)
  fun elementsToInjectIn(): List<Class<out PsiElement>>
}

class MultiHostRegistrar {
  val injected = mutableListOf<Pair<Language, TextRange>>()
  private var language: Language? = null

  fun startInjecting(language: Language) = apply { this.language = language }

  /**
   * Prefix, suffix and host are ignored here, and only the language and range are recorded,
   * whereas the platform's registrar places the prefix and suffix around the range in the injected
   * text.
   */
  fun addPlace(prefix: String?, suffix: String?, host: PsiLanguageInjectionHost, range: TextRange) = apply {
    injected += language!! to range
  }

  fun doneInjecting() {
    language = null
  }
}
