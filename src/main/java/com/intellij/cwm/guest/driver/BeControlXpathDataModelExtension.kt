/*
 * Replaces the frontend XPath model subtree of the outermost component that has a BeControl id
 * with an XML hierarchy fetched from the backend through the driver. postProcessElement fetches
 * and parses that XML and imports it into the frontend document. It then fills split-component
 * placeholders with frontend subtrees, copies visible text and frontend reference attributes onto
 * the backend elements, and swaps the frontend element for the backend one. Every id lookup goes
 * through ConverterStorage for the current client session.
 */
package com.intellij.cwm.guest.driver

import com.intellij.driver.client.Driver
import com.intellij.driver.model.transport.Ref
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.getApplication
import com.jetbrains.performancePlugin.jmxDriver.InvokerService
import com.jetbrains.performancePlugin.jmxDriver.RemoteDevInvokerMBean
import com.jetbrains.performancePlugin.remotedriver.xpath.XpathDataModelCreator
import com.jetbrains.performancePlugin.remotedriver.xpath.XpathDataModelExtension
import com.jetbrains.performancePlugin.remotedriver.xpath.childElements
import com.jetbrains.rd.ui.bindable.ConverterStorage
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.awt.Component
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory

/**
 * This extension substitutes the subtree of a top-most BeControl component with the hierarchy provided by the backend
 */
class BeControlXpathDataModelExtension : XpathDataModelExtension {
  /**
   * Resolved once on first use; stays null when the registered invoker is not a
   * RemoteDevInvokerMBean, which makes postProcessElement a no-op.
   */
  private val driver: Driver? by lazy {
    val invoker = InvokerService.getInstance().invoker as? RemoteDevInvokerMBean ?: run {
      Logger.getInstance(LuxXpathDataModelExtension::class.java)
        .warn("Remote Dev invoker is not registered: custom logic for LUX and BeControls handling in UI framework won't be tuned on")
      null
    }
    invoker?.driver
  }

  override val isRemDevExtension: Boolean = true
  /**
   * Read again on every access, so lookups follow whichever client session is current at the time.
   */
  val session: ClientAppSession
    get() = ClientSessionsUtil.getCurrentSession(getApplication())

  override fun postProcessElement(doc: Document, component: Component, element: Element, parentElement: Element) {
    val driver = this.driver ?: return

    component.beControlId?.let { dataId ->
      // Check that we are in top-most BeControl in hierarchy
      var p = component.parent
      // Walks every ancestor: if any has an id, an outer component replaces the whole subtree, so
      // nested ones are skipped to avoid replacing twice.
      while (p != null) {
        if (p.beControlId != null) return
        p = p.parent
      }

      val html = driver.service(RemoteDriverHostService::class).getSubtreeHierarchyBeControl(dataId)
      // An empty reply leaves the frontend subtree untouched.
      if (html.isEmpty()) return

      // external entities and DTDs are not resolved while parsing the backend hierarchy
      val builder: DocumentBuilder = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      }.newDocumentBuilder()
      val backendDoc: Document = builder.parse(ByteArrayInputStream(html.toByteArray()))

      // Nodes from another Document cannot be appended directly, so the backend root is
      // deep-copied into doc first.
      val backendElement = doc.importNode(backendDoc.firstChild, true) as Element
      // Runs before the text and reference passes, so those passes also walk the spliced-in
      // frontend subtrees.
      mergeSplitComponentChildren(doc, backendElement)

      // Backend elements get the visible text and reference info of the matching frontend components
      fillVisibleText(doc, element, backendElement, dataId)
      fillReferenceInfo(backendElement)

      // substitute frontend component subtree with backend data
      parentElement.removeChild(element)
      // The backend element is appended last among the parent's children rather than at the
      // removed element's position.
      parentElement.appendChild(backendElement)
    }
  }

  private fun mergeSplitComponentChildren(doc: Document, backendElement: Element) {
    mergeSplitComponentChildrenRecursively(doc, backendElement)
  }

  private fun mergeSplitComponentChildrenRecursively(doc: Document, backendElement: Element) {
    // The recursion below iterates these children, collected before any frontend subtree is
    // appended.
    val backendChildren = backendElement.childElements()

    if (backendElement.isSplitComponentPlaceholder()) {
      val beControlDataId = backendElement.getAttribute("beControlDataId").toIntOrNull()
      val frontendComponent = beControlDataId?.let(::getFrontendComponent)

      // Appends only when the placeholder has no div child yet, so existing content is not
      // duplicated.
      if (frontendComponent != null && backendElement.childElements().none { it.isComponentSubtreeRoot() }) {
        val frontendSubtree = XpathDataModelCreator().create(frontendComponent, true).documentElement
        frontendSubtree.childElements()
          .filter { it.isComponentSubtreeRoot() }
          .forEach { backendElement.appendChild(doc.importNode(it, true)) }
      }
    }

    backendChildren.forEach { mergeSplitComponentChildrenRecursively(doc, it) }
  }

  /**
   * A match on either the javaclass or the backend_javaclass attribute counts.
   */
  private fun Element.isSplitComponentPlaceholder(): Boolean {
    val javaClassName = getAttribute("javaclass")
    val backendJavaClassName = getAttribute("backend_javaclass")
    return javaClassName == SPLIT_COMPONENT_PLACEHOLDER_CLASS ||
           backendJavaClassName == SPLIT_COMPONENT_PLACEHOLDER_CLASS
  }

  private fun Element.isComponentSubtreeRoot(): Boolean {
    return tagName.equals("div", ignoreCase = true)
  }

  /**
   * Registers the frontend component behind each element's beControlDataId as a driver reference
   * and records it in frontend_-prefixed attributes, recursing over all child elements.
   */
  private fun fillReferenceInfo(element: Element) {
    val frontendComponent = element.getAttribute("beControlDataId").takeIf { it.isNotEmpty() }?.let {
      getFrontendComponent(it.toInt())
    }

    frontendComponent?.let {
      val ref: Ref = InvokerService.getInstance().putReference(it)

      element.apply {
        val attrPrefix = "frontend_"
        setAttribute(attrPrefix + "hashCode", ref.identityHashCode().toString())
        setAttribute(attrPrefix + "asString", ref.asString())
        setAttribute(attrPrefix + "refId", ref.id())
        setAttribute(attrPrefix + "javaclass", it.javaClass.name)
      }
    }

    (0..element.childNodes.length).mapNotNull {
      // The range includes length itself, whose item is null and is dropped by mapNotNull.
      element.childNodes.item(it)
    }.filterIsInstance<Element>().forEach {
      fillReferenceInfo(it)
    }
  }

  private fun fillVisibleText(doc: Document, frontendElement: Element, backendElement: Element, dataId: Int) {
    val backendBeControlIds: List<Int> = gatherBackendBeControlIds(backendElement)

    val visibleTextMap: Map<Int, String> = gatherVisibleText(frontendElement, backendBeControlIds.toSet(), dataId)

    putVisibleTextToBackendElements(doc, backendElement, visibleTextMap)
  }

  private fun gatherBackendBeControlIds(element: Element): List<Int> {
    // Collects ids in pre-order; a non-numeric attribute makes toInt throw.
    val id = element.getAttribute("beControlDataId").takeIf { it.isNotEmpty() }?.let {
      listOf(it.toInt())
    } ?: emptyList()

    val children = element.childElements().map {
      gatherBackendBeControlIds(it)
    }.reduceOrNull { acc, ids -> acc + ids } ?: emptyList()

    return id + children
  }

  /**
   * Each text is keyed by the nearest id that the backend tree also has. For example, an element
   * whose component id is 9 when only 4 is available in the backend set inherits the parent's 4.
   */
  private fun gatherVisibleText(element: Element, availableIds: Set<Int>, parentBeControlId: Int): Map<Int, String> {
    val beControlId = element.getUserData("component")?.let {
      (it as? Component).beControlId
    }?.takeIf { it in availableIds } ?: parentBeControlId

    val myText = element.getAttribute("visible_text").takeIf { it.isNotEmpty() }?.let {
      mapOf(beControlId to it)
    } ?: emptyMap()

    val childrenTexts: List<Map<Int, String>> = element.childElements().map {
      gatherVisibleText(it, availableIds, beControlId)
    }

    // The list always holds myText, so reduce never sees an empty list. Texts "OK" and "Cancel"
    // under the same id merge into "OK || Cancel".
    return (listOf(myText) + childrenTexts).reduce { acc, curNodeMap ->
      acc.keys.plus(curNodeMap.keys).associateWith { id ->
        listOf(acc[id], curNodeMap[id]).filterNotNull().joinToString(" || ")
      }
    }
  }

  private fun putVisibleTextToBackendElements(doc: Document, element: Element, visibleTextMap: Map<Int, String>) {
    element.getAttribute("beControlDataId").takeIf { it.isNotEmpty() }?.let {
      visibleTextMap[it.toInt()]
    }?.let {
      // Blank text still sets the attribute but adds no text node. With class "JButton" and text
      // "OK", the node reads "JButton. visible_text: 'OK'. ".
      element.setAttribute("visible_text", it)
      // the visible text is also appended to the element as a text node child
      if (it.trim().isNotEmpty()) {
        val elementText = "${element.getAttribute("class")}. visible_text: '$it'. "
        element.appendChild(doc.createTextNode(elementText))
      }
    }

    element.childElements().forEach {
      putVisibleTextToBackendElements(doc, it, visibleTextMap)
    }
  }

  private fun getFrontendComponent(id: Int): Component? {
    // Returns null when the storage has no component for this id.
    return ConverterStorage.getInstance(session).tryGetComponentByDataId(id)
  }

  private val Component?.beControlId: Int?
    get() = ConverterStorage.getComponentId(this, session)

  companion object {
    private const val SPLIT_COMPONENT_PLACEHOLDER_CLASS = "com.intellij.ui.split.SplitComponentPlaceholder"
  }
}
