// Stand-in for the host IDE's storage of frontend components made for backend controls, by data id, per session.
package com.jetbrains.rd.ui.bindable

import com.intellij.openapi.client.ClientAppSession
import java.awt.Component

class ConverterStorage {
  private val components = HashMap<Int, Component>()

  /** Called by the host when it makes a frontend component for a backend control. */
  fun register(dataId: Int, component: Component) {
    components[dataId] = component
  }

  fun tryGetComponentByDataId(id: Int): Component? = components[id]

  companion object {
    private val storages = HashMap<ClientAppSession, ConverterStorage>()

    fun getInstance(session: ClientAppSession): ConverterStorage = storages.getOrPut(session) { ConverterStorage() }

    fun getComponentId(component: Component?, session: ClientAppSession): Int? =
      getInstance(session).components.entries.firstOrNull { it.value === component }?.key
  }
}
