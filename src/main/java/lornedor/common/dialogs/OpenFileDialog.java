package lornedor.common.dialogs;

import android.os.Bundle;

public class OpenFileDialog extends BrowserFileDialog {
	@Override
	public void OnInitParams() {
		// Files are listed and one of them is picked.
		mOnlyDir = false;
	}
	
	@Override
	public void OnConfirmBtnClick(String path, String req, String tag) {
		// req and tag are ignored.
		Bundle args = new Bundle();
		args.putString("Path", path);
		mCallback.OnBtnConfirmClick(args);
	}
}
