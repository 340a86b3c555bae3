// Stand-in for the host IDE: keys and text ranges.
package com.intellij.openapi.util

class Key<T> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}

data class TextRange(val startOffset: Int, val endOffset: Int)
