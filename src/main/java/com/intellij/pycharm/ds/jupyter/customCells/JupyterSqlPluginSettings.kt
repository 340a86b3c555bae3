/*
 * Holds the SQL cell settings: a registry flag gates the feature, dataframe SQL cells use
 * PostgreSQL, and the generic SQL dialect is the fallback language.
 */
package com.intellij.pycharm.ds.jupyter.customCells

import com.intellij.database.Dbms
import com.intellij.lang.Language
import com.intellij.openapi.util.registry.Registry
import com.intellij.sql.dialects.generic.GenericDialect

object JupyterSqlPluginSettings {

  @Suppress("ComponentNotRegistered")
  val isEnabled: Boolean
    get() = Registry.`is`("dataspell.sql.cell.enabled")

  fun getDataFrameSqlCellLanguage(): Dbms {
    return Dbms.POSTGRES
  }

  fun getDefaultLanguage(): Language {
    return GenericDialect.INSTANCE
  }
}
