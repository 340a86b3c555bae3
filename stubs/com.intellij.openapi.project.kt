// Stand-in for the host IDE: a project and its services.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class Project(val name: String = "project") {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /** Creates a project service on first use, from a (Project) or a no-argument constructor. */
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.computeIfAbsent(serviceClass) {
    // The IDE gives null for a class not registered as a service; here any class with one of these
    // constructors is built.
    runCatching { serviceClass.getDeclaredConstructor(Project::class.java).newInstance(this) }
      .getOrElse { serviceClass.getDeclaredConstructor().newInstance() }
  })
}
