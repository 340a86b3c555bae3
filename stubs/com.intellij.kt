// Stand-in for the host IDE: message bundles.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(private val owner: Class<*>, private val path: String) {
  /**
   * The bundle is always read for the root locale here, whereas the IDE's DynamicBundle picks the
   * locale of the installed language pack.
   */
  fun getMessage(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(path, java.util.Locale.ROOT, owner.classLoader).getString(key), *params)
}
