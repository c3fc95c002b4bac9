/*
 * Gives out the fixed name of the folder used for cached images.
 */
package yusi.util;

public class CommonUtil {
	private static final String IMAGE_CACHE_FOLDER = "images";

	public static String getImageCacheFolderName() {
		return IMAGE_CACHE_FOLDER;
	}
}
