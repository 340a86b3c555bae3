// Stand-in for the host IDE: database utilities.
package com.intellij.database.util

import com.intellij.database.Dbms
import com.intellij.database.psi.DbElement
import com.intellij.lang.Language

object DbSqlUtil {
  fun getLanguage(dbms: Dbms): Language? = dbms.dialect
}

object DbImplUtilCore {
  private val plainIdentifier = Regex("[a-z_][a-z0-9_$]*")

  /** The builder of generated SQL: it quotes an identifier where the plain form would not do. */
  fun createBuilderForUIExec(dbms: Dbms, element: DbElement): (String) -> String =
    { if (plainIdentifier.matches(it)) it else "\"" + it.replace("\"", "\"\"") + "\"" }
}

object DasUtil {
  fun getSchema(element: DbElement): String? = element.schema
}

/** A table's path in its database: the schema (optional) and the name, joined by dots. */
class ObjectPath(val names: List<String>) {
  fun serialize() = names.joinToString(".")

  companion object {
    fun deserialize(text: String): ObjectPath? = text.split('.').takeIf { parts -> parts.none { it.isEmpty() } }?.let(::ObjectPath)
  }
}
