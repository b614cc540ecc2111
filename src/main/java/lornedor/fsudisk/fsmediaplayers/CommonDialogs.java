package lornedor.fsudisk.fsmediaplayers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import lornedor.fsudisk.fsmediaplayers.util.FSRunnable;

/**
 * Dialogs shared by the browser screens; the caller shows the returned dialog.
 */
public class CommonDialogs {

    /**
     * Asks to confirm deleting the file at path; OK runs onConfirm, Cancel only closes the dialog.
     */
    public static AlertDialog deleteFile(Context context, String path, final FSRunnable onConfirm) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return new AlertDialog.Builder(context)
                .setTitle("删除")
                .setMessage("确定删除文件 " + name + "？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirm.run();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
