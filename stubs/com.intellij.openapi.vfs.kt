// Stand-in for the host IDE: a virtual file over a local path, with user data.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.Key
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

open class VirtualFile(val path: Path) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()
  val name: String get() = path.fileName.toString()
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  /**
   * Gives empty string, not null, when there is no dot.
   */
  val extension: String get() = name.substringAfterLast('.', "")

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = userData.putIfAbsent(key, value) as T? ?: value
}
