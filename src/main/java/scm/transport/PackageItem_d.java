package scm.transport;

import java.io.Serializable;

/**
 * One item of a package: a release, a lifecycle phase or a directory of a project's generic.
 */
public class PackageItem_d implements Serializable {

	public static final String ITEM_TYPE_RELEASE = "release";

	public static final String ITEM_TYPE_PHASE = "phase";

	public static final String ITEM_TYPE_DIR = "directory";

	public String project;

	public String generic;

	public String type;

	public String component;

	public String extractToDir;
}
