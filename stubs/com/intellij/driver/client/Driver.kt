// Stand-in for the host IDE's remote driver client: the real one crosses processes, here both sides share one JVM.
package com.intellij.driver.client

import java.lang.reflect.Proxy
import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
annotation class Remote(val value: String, val plugin: String)

class Driver {
  /** A proxy whose calls go to the method of the same name on the backend class that [Remote] names. */
  fun <T : Any> service(clazz: KClass<T>): T {
    val backendClass = Class.forName(clazz.java.getAnnotation(Remote::class.java).value)
    val backend = backendClass.getDeclaredConstructor().newInstance()
    val proxy = Proxy.newProxyInstance(clazz.java.classLoader, arrayOf(clazz.java)) { _, method, args ->
      backendClass.getMethod(method.name, *method.parameterTypes).invoke(backend, *(args ?: emptyArray()))
    }
    return clazz.java.cast(proxy)
  }
}
