// Stand-in for the host IDE's driver reference to an object kept on the frontend.
package com.intellij.driver.model.transport

class Ref(private val id: String, private val identityHashCode: Int, private val asString: String) {
  fun id(): String = id
  fun identityHashCode(): Int = identityHashCode
  fun asString(): String = asString
}
