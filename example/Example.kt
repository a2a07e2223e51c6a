// The start: plays the host IDE's part and prints the remote driver's model of a frontend window.
import com.intellij.cwm.plugin.driver.RemoteDriverHostService
import com.intellij.driver.client.Driver
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.jetbrains.performancePlugin.jmxDriver.InvokerService
import com.jetbrains.performancePlugin.jmxDriver.RemoteDevInvokerMBean
import com.jetbrains.performancePlugin.remotedriver.xpath.XpathDataModelCreator
import com.jetbrains.rd.ui.bindable.ConverterStorage
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/** A frontend window holding a label and a top-most BeControl dialog (data id 1), with the host's state set up for it. */
fun hostWindow(): JPanel {
  val okButton = JButton("OK")
  val cancelButton = JButton("Cancel")
  // Both labels belong to data id 4, so its merged text is "Name || Path".
  val namesPanel = JPanel().apply { add(JLabel("Name")); add(JLabel("Path")) }
  val splitPanel = JPanel().apply { add(JLabel("Split content")) }
  val dialog = JPanel().apply { add(okButton); add(cancelButton); add(namesPanel); add(splitPanel) }

  val storage = ConverterStorage.getInstance(ClientSessionsUtil.getCurrentSession(getApplication()))
  // Each id is the list index plus one: dialog 1, OK 2, Cancel 3, namesPanel 4, splitPanel 5.
  // These must match the beControlDataId values below, so the list order matters. Calling this
  // function again overwrites the entries with the new components.
  listOf(dialog, okButton, cancelButton, namesPanel, splitPanel).forEachIndexed { i, it -> storage.register(i + 1, it) }

  // This is the backend markup of the dialog with data id 1; each beControlDataId maps back to a
  // frontend component through the storage.
  RemoteDriverHostService.beControlHierarchies[1] = """
    <div class="DialogPanel" beControlDataId="1"><div class="ButtonControl" beControlDataId="2"/><div class="ButtonControl" beControlDataId="3"/><div class="NamesControl" beControlDataId="4"/><div class="SplitComponentPlaceholder" javaclass="com.intellij.ui.split.SplitComponentPlaceholder" beControlDataId="5"/></div>
  """.trim()
  // Data id 2 has a hierarchy of its own, the OK button alone.
  RemoteDriverHostService.beControlHierarchies[2] = """<div class="ButtonControl" beControlDataId="2"/>"""

  // The test that expects a warning sets this invoker back to null.
  InvokerService.getInstance().invoker = RemoteDevInvokerMBean(Driver())
  // The dialog is the window's second child, and the tests rely on getComponent(1) returning it.
  return JPanel().apply { add(JLabel("Project")); add(dialog) }
}

fun main() {
  // Passing true makes the registered extensions run while the model is built.
  val model = XpathDataModelCreator().create(hostWindow(), true)
  TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
    .transform(DOMSource(model), StreamResult(System.out))
}
