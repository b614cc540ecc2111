package lornedor.common.dialogs;

import android.os.Bundle;

/**
 * Receives the choice of a BrowserFileDialog; the keys of data are set by its subclass.
 */
public interface FileDialogCallback {
	void OnBtnConfirmClick(Bundle data);
}
