/*
 * Declares the backend service the driver calls by the name in @Remote, giving the guest backend
 * hierarchies as strings and extracted text.
 */
package com.intellij.cwm.guest.driver

import com.intellij.driver.client.Remote
import com.intellij.driver.model.TextData

@Remote(
  value = "com.intellij.cwm.plugin.driver.RemoteDriverHostService",
  plugin = "com.jetbrains.remoteDevelopment/intellij.driver.backend.split")
interface RemoteDriverHostService {
  fun getSubtreeHierarchyLux(id: Int): String
  fun getSubtreeHierarchyBeControl(dataId: Int): String

  fun extractTextLux(id: Int): List<TextData>
}
