package scm.transport;

import java.io.Serializable;
import java.util.Vector;

/**
 * The packages read from the package XML; each element of the Vector is a Vector whose first
 * element is the package name and whose others are its PackageItem_d.
 */
public class Packages_d implements Serializable {

	private Vector packages;

	public Packages_d(Vector packages) {
		this.packages = packages;
	}

	public Vector getPackageItems(String name) {
		for (int i = 0; i < packages.size(); i++) {
			Vector pkg = (Vector)packages.get(i);
			if (pkg.get(0).equals(name))
				return new Vector(pkg.subList(1, pkg.size()));
		}
		return new Vector();
	}
}
