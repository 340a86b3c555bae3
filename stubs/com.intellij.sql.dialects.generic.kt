// Stand-in for the host IDE: the generic SQL dialect.
package com.intellij.sql.dialects.generic

import com.intellij.lang.Language

class GenericDialect private constructor() : Language("GenericSQL") {
  companion object {
    val INSTANCE = GenericDialect()
  }
}
