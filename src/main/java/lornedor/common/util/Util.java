package lornedor.common.util;

import android.content.Context;
import android.text.TextUtils.TruncateAt;
import android.widget.TextView;
import android.widget.Toast;

public class Util {
	
	public static void toaster(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * mode is the "audio_title_alignment" preference: 0 leaves the view as it is, 1 cuts a long
	 * text at its end, 2 at its start, 3 scrolls it (marquee; the view must be selected).
	 */
	public static void setAlignModeByPref(int mode, TextView t) {
		switch (mode) {
		case 1:
			t.setEllipsize(TruncateAt.END);
			break;
		case 2:
			t.setEllipsize(TruncateAt.START);
			break;
		case 3:
			t.setEllipsize(TruncateAt.MARQUEE);
			t.setMarqueeRepeatLimit(-1);
			break;
		}
	}
}
