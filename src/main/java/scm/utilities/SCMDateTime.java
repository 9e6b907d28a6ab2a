package scm.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current date and time in the forms the SCM client shows them.
 */
public class SCMDateTime {

	public static final SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy/MM/dd");

	public static String getDate() {
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
	}

	public static String getTime() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	public static String getDateTime() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}
}
