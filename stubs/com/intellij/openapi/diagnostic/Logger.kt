// Stand-in for the host IDE's logger, handing on to java.util.logging.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun warn(message: String) = logger.warning(message)

  companion object {
    fun getInstance(category: Class<*>) = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}
