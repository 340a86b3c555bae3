// Stand-in for the host IDE: the SQL language extension point of notebooks.
package org.jetbrains.plugins.notebooks.psi.jupyter

import com.intellij.lang.Language

interface JupyterSqlLanguageProvider {
  fun getSqlLanguageOrNull(): Language?
  fun isEnabled(): Boolean
}
