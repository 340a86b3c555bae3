// Stand-in for the host IDE: loads the plug-in from META-INF/plugin.xml on the class path.
package com.intellij.ide.plugins

import com.intellij.openapi.util.registry.Registry
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object PluginLoader {
  /** One instance of each registered extension class; the registry keys take their defaults on the way. */
  val instances: List<Any> by lazy {
    val xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(javaClass.getResourceAsStream("/META-INF/plugin.xml"))
    val all = xml.getElementsByTagName("*")
    val elements = (0 until all.length).map { all.item(it) as Element }
    elements.filter { it.tagName == "registryKey" }.forEach { Registry.setValue(it.getAttribute("key"), it.getAttribute("defaultValue").toBoolean()) }
    elements.map { it.getAttribute("implementation").ifEmpty { it.getAttribute("implementationClass") } }.filter { it.isNotEmpty() }.map(::instantiate)
  }

  inline fun <reified T> extensions(): List<T> = instances.filterIsInstance<T>()

  private fun instantiate(className: String): Any {
    val type = Class.forName(className)
    return runCatching { type.getField("INSTANCE").get(null) }
      .getOrElse { type.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }
  }
}
