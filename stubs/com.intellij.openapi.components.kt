// Stand-in for the host IDE: project services.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

/**
 * Any class is made here; the IDE throws for a class not registered as a service.
 */
inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

suspend inline fun <reified T : Any> Project.serviceAsync(): T = service()
