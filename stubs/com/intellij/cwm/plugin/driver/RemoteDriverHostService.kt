// Stand-in for the backend's driver host service, which the frontend reaches through the driver; the host fills its hierarchies.
package com.intellij.cwm.plugin.driver

import com.intellij.driver.model.TextData
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class RemoteDriverHostService {
  fun getSubtreeHierarchyLux(id: Int): String = luxHierarchies[id] ?: ""

  fun getSubtreeHierarchyBeControl(dataId: Int): String = beControlHierarchies[dataId] ?: ""

  fun extractTextLux(id: Int): List<TextData> {
    val xml = getSubtreeHierarchyLux(id).ifEmpty { return emptyList() }
    val elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(xml.byteInputStream()).getElementsByTagName("*")
    return (0 until elements.length).map { elements.item(it) as Element }
      .filter { it.hasAttribute("visible_text") }
      .map { TextData(it.getAttribute("visible_text")) }
  }

  companion object {
    /** XML hierarchies the backend holds, by id. */
    val luxHierarchies = HashMap<Int, String>()
    val beControlHierarchies = HashMap<Int, String>()
  }
}
