package yusi.util;

public class CommonMethod {

	/**
	 * A number from the server's text; 0 when the text is not one.
	 */
	public static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
