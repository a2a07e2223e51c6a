// Stand-in for the host IDE's driver invoker service: the invoker the host registers, and kept references.
package com.jetbrains.performancePlugin.jmxDriver

import com.intellij.driver.client.Driver
import com.intellij.driver.model.transport.Ref

class RemoteDevInvokerMBean(val driver: Driver)

class InvokerService private constructor() {
  /** Null until the host registers one. */
  var invoker: Any? = null
  private val references = HashMap<String, Any>()

  fun putReference(obj: Any): Ref {
    val id = (references.size + 1).toString()
    references[id] = obj
    return Ref(id, System.identityHashCode(obj), obj.toString())
  }

  companion object {
    private val instance = InvokerService()

    fun getInstance(): InvokerService = instance
  }
}
