// Stand-in for the host IDE's remote driver model of a Swing tree, with the extensions registered in META-INF/plugin.xml.
package com.jetbrains.performancePlugin.remotedriver.xpath

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import javax.xml.parsers.DocumentBuilderFactory

interface XpathDataModelExtension {
  val isRemDevExtension: Boolean

  fun postProcessElement(doc: Document, component: Component, element: Element, parentElement: Element)
}

fun Element.childElements(): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

class XpathDataModelCreator {
  /** The model: a root element holding a `div` for [component]; [runExtensions] says whether the extensions run. */
  fun create(component: Component, runExtensions: Boolean): Document {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    doc.appendChild(doc.createElement("html"))
    addElement(doc, component, doc.documentElement, runExtensions)
    return doc
  }

  private fun addElement(doc: Document, component: Component, parentElement: Element, runExtensions: Boolean) {
    val element = doc.createElement("div")
    element.setAttribute("class", component.javaClass.simpleName)
    element.setAttribute("javaclass", component.javaClass.name)
    when (component) {
      is JLabel -> component.text
      is AbstractButton -> component.text
      is JTextComponent -> component.text
      else -> null
    }?.let { element.setAttribute("visible_text", it) }
    element.setUserData("component", component, null)
    parentElement.appendChild(element)
    (component as? Container)?.components?.forEach { addElement(doc, it, element, runExtensions) }
    if (runExtensions) extensions.forEach { it.postProcessElement(doc, component, element, parentElement) }
  }

  companion object {
    /** One instance of each extension registered in a META-INF/plugin.xml on the class path. */
    private val extensions: List<XpathDataModelExtension> by lazy {
      val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      XpathDataModelCreator::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
        val registered = url.openStream().use { builder.parse(it) }.getElementsByTagName("xpathDataModelExtension")
        (0 until registered.length).map { registered.item(it) as Element }
          .filter { (it.parentNode as Element).getAttribute("defaultExtensionNs") == "com.jetbrains.performancePlugin" }
          .map { Class.forName(it.getAttribute("implementation")).getDeclaredConstructor().newInstance() as XpathDataModelExtension }
      }
    }
  }
}
