/*
 * These tests build the model of hostWindow()'s window with XpathDataModelCreator and check how
 * BeControlXpathDataModelExtension rewrites it. One test checks that the top-most BeControl dialog
 * is replaced by its backend hierarchy, another that the frontend subtree stays when the backend
 * has nothing, and another that a missing invoker leaves the element alone and warns only once. A
 * final test checks that a Driver proxy call reaches the backend service. hostWindow() resets the
 * shared storage, hierarchies and invoker, so tests that change them do so only after calling it.
 */
package com.intellij.cwm.guest.driver

import com.intellij.cwm.plugin.driver.RemoteDriverHostService as BackendService
import com.intellij.driver.client.Driver
import com.jetbrains.performancePlugin.jmxDriver.InvokerService
import com.jetbrains.performancePlugin.remotedriver.xpath.XpathDataModelCreator
import com.jetbrains.performancePlugin.remotedriver.xpath.childElements
import hostWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class BeControlXpathDataModelExtensionTest {
  private fun Document.elements(): List<Element> =
    getElementsByTagName("*").let { all -> (0 until all.length).map { all.item(it) as Element } }

  /**
   * single() throws on zero or several matches, so each lookup also proves that the data id
   * appears exactly once in the model.
   */
  private fun Document.byDataId(id: String) = elements().single { it.getAttribute("beControlDataId") == id }

  @Test
  fun `top-most BeControl is replaced by the backend hierarchy with frontend texts and references`() {
    // The extensions run here, so the dialog's div is rewritten while the model is built.
    val model = XpathDataModelCreator().create(hostWindow(), true)

    // No JButton div is left, which shows that the frontend buttons under the dialog were dropped
    // along with their subtree.
    assertTrue(model.elements().none { it.getAttribute("javaclass") == "javax.swing.JButton" })
    // The documentElement's first child is the window's div, so the backend DialogPanel div sits
    // at the dialog's old place, directly under the window.
    assertEquals(model.documentElement.firstChild, model.byDataId("1").parentNode)
    val okButton = model.byDataId("2")
    assertEquals("OK", okButton.getAttribute("visible_text"))
    // The text content is the class followed by each attribute's text; for the OK button that
    // gives "ButtonControl. visible_text: 'OK'. ".
    assertEquals("ButtonControl. visible_text: 'OK'. ", okButton.textContent)
    assertEquals("javax.swing.JButton", okButton.getAttribute("frontend_javaclass"))
    assertTrue(okButton.getAttribute("frontend_refId").isNotEmpty())
    // Data id 4 is namesPanel, so its two labels' texts, Name and Path, are joined with " || ".
    assertEquals("Name || Path", model.byDataId("4").getAttribute("visible_text"))
    // The placeholder with data id 5 gets the frontend splitPanel's own subtree as its single
    // child: a JPanel div holding the label's div.
    val splitDiv = model.byDataId("5").childElements().single()
    assertEquals("javax.swing.JPanel", splitDiv.getAttribute("javaclass"))
    assertEquals("Split content", splitDiv.childElements().single().getAttribute("visible_text"))
  }

  @Test
  fun `empty backend reply keeps the frontend subtree`() {
    val window = hostWindow()
    // The entry is removed after hostWindow() has written it, so the backend reply for data id 1
    // is empty.
    BackendService.beControlHierarchies.remove(1)

    val model = XpathDataModelCreator().create(window, true)

    assertTrue(model.elements().none { it.hasAttribute("beControlDataId") })
    assertEquals(2, model.elements().count { it.getAttribute("javaclass") == "javax.swing.JButton" })
  }

  @Test
  fun `without an invoker the element is left unchanged and the warning is logged once`() {
    val window = hostWindow()
    InvokerService.getInstance().invoker = null
    val warnings = ArrayList<LogRecord>()
    val logger = Logger.getLogger(LuxXpathDataModelExtension::class.java.name)
    logger.addHandler(object : Handler() {
      override fun publish(record: LogRecord) { warnings += record }
      override fun flush() {}
      override fun close() {}
    })
    // With runExtensions set to false, the creator never calls the extension, so the test's own
    // calls are the only ones made.
    val doc = XpathDataModelCreator().create(window, false)
    val windowElement = doc.documentElement.firstChild as Element
    // The window's children are the Project label and then the dialog, so index 1 is the dialog,
    // matching getComponent(1).
    val dialogElement = windowElement.childElements()[1]

    val extension = BeControlXpathDataModelExtension()
    // After two calls, exactly one warning is expected.
    repeat(2) { extension.postProcessElement(doc, window.getComponent(1), dialogElement, windowElement) }

    assertEquals(windowElement, dialogElement.parentNode)
    assertEquals(1, warnings.size)
  }

  @Test
  fun `remote calls reach the backend service named by Remote`() {
    // The maps live in the companion, so the backend instance that Driver creates by reflection
    // still sees entry 7.
    BackendService.luxHierarchies[7] = """<div visible_text="Run"><div visible_text="Stop"/></div>"""
    // This RemoteDriverHostService is the frontend type in this package; Driver reads its Remote
    // annotation to find the backend class.
    val service = Driver().service(RemoteDriverHostService::class)

    assertEquals(BackendService.luxHierarchies[7], service.getSubtreeHierarchyLux(7))
    // The texts come out in document order: the outer div's text first, then the nested one.
    assertEquals(listOf("Run", "Stop"), service.extractTextLux(7).map { it.text })
  }
}
