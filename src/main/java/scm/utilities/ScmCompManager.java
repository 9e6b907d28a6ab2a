package scm.utilities;

import java.util.HashMap;

/**
 * Hands out the client's shared components by index: 1 User_int, 2 ScmTreeComponent,
 * 4 ScmMainProjBar, 8 Scmd_int, 9 ScmMainDisplay, 11 Pref_d.
 */
public class ScmCompManager {

	private static HashMap components = new HashMap();

	public static synchronized void register(int index, Object component) {
		components.put(Integer.valueOf(index), component);
	}

	public static synchronized Object locate(int index) {
		return components.get(Integer.valueOf(index));
	}
}
