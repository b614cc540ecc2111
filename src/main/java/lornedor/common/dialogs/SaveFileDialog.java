/*
 * A directory-only file browser whose confirm hands the chosen path to the callback under the key
 * CurDir.
 */
package lornedor.common.dialogs;

import android.os.Bundle;

public class SaveFileDialog extends BrowserFileDialog {
	@Override
	public void OnInitParams() {				
		mOnlyDir = true;
	}
	
	@Override
	public void OnConfirmBtnClick(String path, String req, String tag) {
		Bundle args = new Bundle();
		args.putString("CurDir", path);
		mCallback.OnBtnConfirmClick(args);
	}	
}
