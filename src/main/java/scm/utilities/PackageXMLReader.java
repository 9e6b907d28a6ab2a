package scm.utilities;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import scm.transport.PackageItem_d;

/**
 * Reads the package definitions the server keeps, in the form
 * <pre>
 * &lt;packages&gt;
 *   &lt;package name="..."&gt;
 *     &lt;item project="..." generic="..." type="release|phase|directory" component="..." extractToDir="..."/&gt;
 *   &lt;/package&gt;
 * &lt;/packages&gt;
 * </pre>
 */
public class PackageXMLReader {

	// Each element a Vector: the package name, then its PackageItem_d
	private Vector packages = new Vector();

	private Vector packageNames = new Vector();

	public void parseArray(byte[] xml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml));
		NodeList packageNodes = doc.getElementsByTagName("package");
		for (int i = 0; i < packageNodes.getLength(); i++) {
			Element pkg = (Element)packageNodes.item(i);
			Vector entry = new Vector();
			entry.add(pkg.getAttribute("name"));
			NodeList itemNodes = pkg.getElementsByTagName("item");
			for (int j = 0; j < itemNodes.getLength(); j++) {
				Element e = (Element)itemNodes.item(j);
				PackageItem_d item = new PackageItem_d();
				item.project = e.getAttribute("project");
				item.generic = e.getAttribute("generic");
				item.type = e.getAttribute("type");
				item.component = e.getAttribute("component");
				item.extractToDir = e.getAttribute("extractToDir");
				entry.add(item);
			}
			packages.add(entry);
			packageNames.add(pkg.getAttribute("name"));
		}
	}

	public Vector getPackages() {
		return packages;
	}

	public Vector getPackageNames() {
		return packageNames;
	}
}
