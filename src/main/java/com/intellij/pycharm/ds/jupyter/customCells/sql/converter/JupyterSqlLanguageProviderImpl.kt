/*
 * Supplies the SQL language for Jupyter cells from the plugin settings, returning null whenever
 * those settings mark SQL support disabled.
 */
package com.intellij.pycharm.ds.jupyter.customCells.sql.converter

import com.intellij.lang.Language
import com.intellij.pycharm.ds.jupyter.customCells.JupyterSqlPluginSettings
import org.jetbrains.plugins.notebooks.psi.jupyter.JupyterSqlLanguageProvider

internal class JupyterSqlLanguageProviderImpl : JupyterSqlLanguageProvider {
  override fun getSqlLanguageOrNull(): Language? {
    return if (isEnabled()) JupyterSqlPluginSettings.getDefaultLanguage() else null
  }

  override fun isEnabled(): Boolean {
    return JupyterSqlPluginSettings.isEnabled
  }
}
