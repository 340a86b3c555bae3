// Stand-in for the host IDE: the extension point for data-input error messages.
package com.intellij.jupyter.core.jupyter.data.input.run

import com.intellij.lang.Language

interface JupyterDataInputErrorMessageFactory {
  fun makeErrorMessage(text: String, language: Language): String?
}
