package lornedor.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog {
	
	/**
	 * Shows text under title with an OK button. onOk, when given, runs after OK is pressed;
	 * cancelable lets the Back key close the box without running it.
	 */
	public static void MessageBox(Context ctx, String text, String title, final Runnable onOk, boolean cancelable) {
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(text)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onOk != null)
						onOk.run();
				}
			})
			.show();
	}
}
