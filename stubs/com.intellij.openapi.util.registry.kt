// Stand-in for the host IDE: the registry; keys come from plugin.xml, the host (or a test) may set them.
package com.intellij.openapi.util.registry

import java.util.concurrent.ConcurrentHashMap

object Registry {
  private val values = ConcurrentHashMap<String, Boolean>()

  /**
   * Unset keys throw here; there are no plugin.xml defaults.
   */
  fun `is`(key: String): Boolean = values[key] ?: error("registry key $key is not registered")

  fun setValue(key: String, value: Boolean) {
    values[key] = value
  }
}
