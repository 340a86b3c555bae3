// Stand-in for the host IDE: logging, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(name: String) {
  private val logger = java.util.logging.Logger.getLogger(name)

  fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)
}

/** A logger named after the calling file. */
fun fileLogger(): Logger = Logger(Throwable().stackTrace[1].className)
