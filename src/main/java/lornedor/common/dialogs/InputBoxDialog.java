/*
 * Builds an AlertDialog around a single-line EditText that starts with the default text selected.
 * The OK, Cancel and cancel paths each send the current text to DoEvent. DoEvent stores the text
 * and a cancel flag in the event, then calls run(). That run() forwards them, with the user
 * object, to the subclass's run.
 */
package lornedor.common.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for one line of text. The event runs once, on the UI thread: with the text and
 * bIsCancel false after OK, with the text and bIsCancel true after Cancel or Back.
 */
public class InputBoxDialog {
	
	public void Show(Context ctx, String text, String title, String defText, final InputBoxDialogEvent event) {
		final EditText edit = new EditText(ctx);
		edit.setSingleLine(true);
		edit.setText(defText);
		// With the default text selected, typing replaces it instead of appending to it.
		edit.selectAll();
		new AlertDialog.Builder(ctx)
			.setTitle(title)
			.setMessage(text)
			.setView(edit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DoEvent(event, edit.getText().toString(), false);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DoEvent(event, edit.getText().toString(), true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Back also reports the typed text, with the same cancel flag as the Cancel
				// button.
				@Override
				public void onCancel(DialogInterface dialog) {
					DoEvent(event, edit.getText().toString(), true);
				}
			})
			.show();
	}
	
	private static void DoEvent(InputBoxDialogEvent event, String strResult, boolean bIsCancel) {
		// With a null event, the box only collects input and nothing is reported.
		if (event == null)
			return;
		event.mResult = strResult;
		event.mIsCancel = bIsCancel;
		event.run();
	}
	
	public static abstract class InputBoxDialogEvent implements Runnable {
		/**
		 * The object given to the constructor, handed back unchanged on every run call.
		 */
		private final Object user;
		private String mResult;
		private boolean mIsCancel = true;
		public InputBoxDialogEvent() {
			user = null;
		}
		public InputBoxDialogEvent(Object obj) {
			user = obj;
		}
		@Override
		public void run() {
			run(user, mResult, mIsCancel);
		}
		public abstract void run(Object user, String strResult, boolean bIsCancel);
	}
}
