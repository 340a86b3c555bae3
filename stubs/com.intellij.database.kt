// Stand-in for the host IDE: the database kinds, told apart by their JDBC URL.
package com.intellij.database

import com.intellij.lang.Language

enum class Dbms(val urlPrefix: String, val dialect: Language?) {
  POSTGRES("jdbc:postgresql:", object : Language("PostgreSQL") {}),
  UNKNOWN("", null);

  companion object {
    fun fromUrl(url: String) = entries.first { url.startsWith(it.urlPrefix) }
  }
}
