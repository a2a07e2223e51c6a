// Stand-in for the host IDE's application: one for the JVM.
package com.intellij.util

class Application internal constructor()

private val application = Application()

fun getApplication(): Application = application
