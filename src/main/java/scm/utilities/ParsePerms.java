package scm.utilities;

import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A set of permissions as the server gives them: names separated by commas, e.g.
 * "read,write,hidesource".
 */
public class ParsePerms {

	public static final String HIDE_SOURCE = "hidesource";

	private TreeSet perms = new TreeSet();

	public ParsePerms(String permissions) {
		if (permissions == null)
			return;
		StringTokenizer st = new StringTokenizer(permissions, ",");
		while (st.hasMoreTokens())
			perms.add(st.nextToken().trim().toLowerCase());
	}

	/**
	 * These permissions together with the given ones, in the same form.
	 */
	public String combine(String permissions) {
		TreeSet all = new TreeSet(perms);
		all.addAll(new ParsePerms(permissions).perms);
		StringBuffer sb = new StringBuffer();
		Object[] names = all.toArray();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(names[i]);
		}
		return sb.toString();
	}

	public boolean isSourceHidden() {
		return perms.contains(HIDE_SOURCE);
	}
}
