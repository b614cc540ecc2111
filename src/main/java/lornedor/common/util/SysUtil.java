/*
 * Reports whether the device's API level is Honeycomb or newer.
 */
package lornedor.common.util;

import android.os.Build;

public class SysUtil {
	
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
