/*
 * Shows the files and folders of a disk that is reached through the shared native shell object,
 * and lets the user open media, import, export, delete and create folders there. FSListViewAdapter
 * holds the listing, the current directory and the permission flags. The long-press menu, the
 * per-row popup and the folder popup all feed onContextItemSelected, which checks the menu item
 * and calls the matching operation. Each operation reports its outcome by passing a code to
 * PostMessage, and mEventHandler turns that code into a dialog. The disk calls inside the
 * operations are wrapped in synchronized blocks on mLibFSShell, so only one thread uses the shell
 * at a time.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lornedor.common.dialogs.FileDialogCallback;
import lornedor.common.dialogs.MessageDialog;
import lornedor.common.dialogs.OpenFileDialog;
import lornedor.common.dialogs.ProgressBoxDialog;
import lornedor.common.dialogs.SaveFileDialog;
import lornedor.common.util.SysUtil;
import lornedor.common.util.Util;
import lornedor.fsudisk.fsmediaplayers.ViewPrivacy.FSMediaPlayerViewPrivacyActivity;
import lornedor.fsudisk.fsmediaplayers.imageviewer.ImageViewerActivity;
import lornedor.fsudisk.fsmediaplayers.interfaces.IRefreshable;
import lornedor.fsudisk.fsmediaplayers.interfaces.ISortable;
import lornedor.fsudisk.fsmediaplayers.musicplayer.MusicPlayerActivity;
import lornedor.fsudisk.fsmediaplayers.musicplayer.MusicPlayerSongList;
import lornedor.fsudisk.fsmediaplayers.util.FSRunnable;
import lornedor.fsudisk.fsmediaplayers.videoplayer.VideoPlayerPhoneActivity;
import lornedor.fsudisk.fsshell.FSShellInstance;
import lornedor.fsudisk.fsshell.LibJniFSShell;

/**
 * Serves as its own refresh target for pull-to-refresh, storage broadcasts and finished
 * operations, and as the click listener for its list rows.
 */
public class FSBrowserFragment extends Fragment implements
        IRefreshable, ISortable, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    /**
     * Process-wide song list returned by getInstance; PlayFile adds an audio path to it before it
     * starts the music player screen.
     */
    private MusicPlayerSongList mSongList;
    /**
     * Must be assigned by the owner before onCreate, which passes it to the adapter, and before
     * onCreateView, which puts the folder popup on it.
     */
    public ImageView folder_menu;
    /**
     * Changed by setReadyToDisplay and display; declared volatile so that a write is seen by other
     * threads.
     */
    protected volatile boolean mReadyToDisplay = true;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private Activity mActivity;
    private ListView mListView;
    /**
     * Built once in onCreate and kept until onDestroy. It supplies the current directory, the row
     * paths and names, and the bCan flags that decide which menu items and operations are allowed.
     */
    private FSListViewAdapter mFSListViewAdapter;
    /**
     * Shared shell instance that is also used as the lock around every disk call in the copy,
     * delete and new-folder code.
     */
    private LibJniFSShell mLibFSShell;

    /**
     * Codes passed to PostMessage. They only need to differ from one another, because
     * handleMessage picks the dialog text by switching on the code.
     */
    private final int MSG_FILE_NOT_EXISTS = 13001;
    private final int MSG_FILE_DELETE_FAIL = 13002;
    private final int MSG_FILE_CREATE_FAIL = 13003;
    private final int MSG_FILE_ACCESS_FAIL = 13004;
    private final int MSG_FILE_WRITE_FAIL = 13005;
    private final int MSG_FILE_IMPORT_DONE = 13006;
    private final int MSG_PATH_NOT_EXISTS = 13007;
    private final int MSG_FILE_HAS_EXISTS = 13008;
    private final int MSG_FILE_EXPORT_DONE = 13009;
    private final int MSG_DIR_DELETE_FAIL = 13010;
    private final int MSG_FILE_NEWDIR_NO_RIGHT = 13011;
    private final int MSG_FILE_EXPORT_NO_RIGHT = 13012;
    private final int MSG_FILE_IMPORT_NO_RIGHT = 13013;
    private final int MSG_FILE_DELETE_NO_RIGHT = 13014;

    /**
     * Shows a modal text dialog over the host activity; each code in handleMessage leads here with
     * its own text.
     */
    private void MessageBox(String strText, String caption) {
        MessageDialog.MessageBox(getActivity(), strText, caption, null, true);
    }

    /**
     * Shorthand for a code with no error value; arg1 is then 0.
     */
    private void PostMessage(final int msg) {
        PostMessage(msg, 0);
    }

    /**
     * Takes two steps. It posts a Runnable to the handler's thread, and that Runnable builds and
     * sends the Message. This lets worker callbacks call it from any thread. err is carried in
     * arg1, but handleMessage chooses its text from what alone.
     */
    private void PostMessage(final int msg, final int err) {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                final Message message = mEventHandler.obtainMessage(msg, null);
                message.arg1 = err;
                mEventHandler.sendMessage(message);
            }
        });
    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that builds the
     * fragment, which is where the dialogs appear.
     */
    private Handler mEventHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Any code without a case, including unknown values, reaches default and shows
            // nothing.
            switch (msg.what) {
                case MSG_FILE_NOT_EXISTS:
                    MessageBox("文件不存在或无法访问", "提示");
                    break;
                case MSG_FILE_DELETE_FAIL:
                    MessageBox("文件已存在，尝试删除失败", "提示");
                    break;
                case MSG_FILE_CREATE_FAIL:
                    MessageBox("文件创建失败", "提示");
                    break;
                case MSG_FILE_ACCESS_FAIL:
                    MessageBox("本地文件访问失败", "提示");
                    break;
                case MSG_FILE_WRITE_FAIL:
                    MessageBox("文件写入失败，可能空间不足", "提示");
                    break;
                case MSG_FILE_IMPORT_DONE:
                    MessageBox("文件导入完成", "提示");
                    break;
                case MSG_PATH_NOT_EXISTS:
                    MessageBox("路径不存在或无法访问", "提示");
                    break;
                case MSG_FILE_HAS_EXISTS:
                    MessageBox("本地已存在同名文件且没权限访问", "提示");
                    break;
                case MSG_FILE_EXPORT_DONE:
                    MessageBox("文件导出完成", "提示");
                    break;
                case MSG_DIR_DELETE_FAIL:
                    MessageBox("删除失败", "提示");
                    break;
                case MSG_FILE_NEWDIR_NO_RIGHT:
                    break;
                case MSG_FILE_EXPORT_NO_RIGHT:
                    MessageBox("抱歉，没有权限导出文件", "提示");
                    break;
                case MSG_FILE_IMPORT_NO_RIGHT:
                    MessageBox("抱歉，没有权限导入文件", "提示");
                    break;
                case MSG_FILE_DELETE_NO_RIGHT:
                    MessageBox("抱歉，没有权限删除文件", "提示");
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Gets the shared song list and the shell before it builds the adapter; folder_menu is read at
     * this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSongList = MusicPlayerSongList.getInstance();
        mLibFSShell = FSShellInstance.getLibFSShellInstance();
        mFSListViewAdapter = new FSListViewAdapter(getActivity(), folder_menu);
    }

    /**
     * Gives callers the same adapter the list is bound to, so a change made through it shows in
     * this fragment.
     */
    public FSListViewAdapter getAdapter() {
        return mFSListViewAdapter;
    }

    private void focusHelper(boolean isEmpty) {
    }

    /**
     * Closes the disk node in the adapter before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        mFSListViewAdapter.CloseDiskNode(true);
        super.onDestroy();
    }

    /**
     * Any of the four storage events reloads the listing, so that a mounted or removed medium
     * appears in the list or drops out of it.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared without regard to case; all other actions are ignored.
            if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                    || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
                FSBrowserFragment.this.refresh();
            }
        }
    };

    /**
     * Registers the receiver on each start; onStop unregisters it, so the receiver is only active
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Asks the activity to rebuild its options menu each time the fragment becomes visible.
        getActivity().supportInvalidateOptionsMenu();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // The system sends media broadcasts with a file:// data URI, which only matches a filter
        // that names the scheme.
        filter.addDataScheme("file");
        getActivity().registerReceiver(messageReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The folder popup offers only directory-level actions. New folder and import are removed
        // at the root or when the adapter's flag forbids them, and the privacy item is kept only
        // at the root. For example, at the root only the privacy item remains.
        folder_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.directory_view_folder_menu, popupMenu.getMenu());
                Menu menu = popupMenu.getMenu();
                boolean isRoot = mFSListViewAdapter.isRoot();
                if (menu.findItem(R.id.directory_view_new_folder) != null) {
                    if (!mFSListViewAdapter.bCanNewDir || isRoot) {
                        menu.removeItem(R.id.directory_view_new_folder);
                    }
                }
                if (menu.findItem(R.id.directory_view_import) != null) {
                    if (!mFSListViewAdapter.bCanImport || isRoot) {
                        menu.removeItem(R.id.directory_view_import);
                    }
                }
                if (menu.findItem(R.id.app_view_privacy) != null) {
                    if (!isRoot) {
                        menu.removeItem(R.id.app_view_privacy);
                    }
                }
                popupMenu.setOnMenuItemClickListener(
                        new android.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // A popup item has no AdapterContextMenuInfo, so
                                // onContextItemSelected gets no row from it and uses the last
                                // position stored by the row popup listener. The import and
                                // new-folder items do not need a row.
                                return onContextItemSelected(item);
                            }
                        });
                popupMenu.show();
            }
        });
        // Kept for the callbacks and activity launches that run after the view is built.
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.directory_view, container, false);
        mListView = (ListView) view.findViewById(R.id.list1);
        mListView.setOnItemClickListener(this);
        // Lets each row's menu button open the per-row popup through mContextPopupMenuListener.
        mFSListViewAdapter.setContextPopupMenuListener(mContextPopupMenuListener);
        mListView.setAdapter(mFSListViewAdapter);
        // Keeps left and right focus moves, and on newer systems forward moves, on the list
        // itself.
        mListView.setNextFocusLeftId(R.id.list1);
        mListView.setNextFocusRightId(R.id.list1);

        if (SysUtil.isHoneycombOrLater()) {
            mListView.setNextFocusForwardId(R.id.list1);
        }
        focusHelper(mFSListViewAdapter.getCount() == 0);
        mListView.requestFocus();
        // Returning true consumes the long press, so rows that are not child files get no context
        // menu. Child files return false, which lets the menu registered below open.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mFSListViewAdapter.isChildFile(position)) {
                    return false;
                } else {
                    return true;
                }
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.darkerorange);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh is enabled only while the first row is visible. Lower in the list, a
        // downward drag scrolls the list instead of starting a refresh.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0);
            }
        });
        // Links long presses on the list to onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(mListView);
        return view;
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart.
        if (messageReceiver != null)
            getActivity().unregisterReceiver(messageReceiver);
        super.onStop();
    }

    public boolean isRootDirectory() {
        return mFSListViewAdapter.isRoot();
    }

    /**
     * browse("..") returns the row to select in the parent listing; a negative result leaves the
     * selection as it is.
     */
    public void showParentDirectory() {
        int pos = mFSListViewAdapter.browse("..");
        if (pos >= 0) {
            mListView.setSelection(pos);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The long-press menu is only filled for child files. Export and delete follow the adapter
        // flags, and the two items that pick a particular player core are always removed, so auto
        // play is left. The row popup listener prunes its menu the same way.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        if (mFSListViewAdapter.isChildFile(position)) {
            getActivity().getMenuInflater().inflate(R.menu.directory_view, menu);
            if (menu.findItem(R.id.directory_view_export) != null) {
                if (!mFSListViewAdapter.bCanExport) {
                    menu.removeItem(R.id.directory_view_export);
                }
            }
            if (menu.findItem(R.id.directory_view_delete) != null) {
                if (!mFSListViewAdapter.bCanDelete) {
                    menu.removeItem(R.id.directory_view_delete);
                }
            }
            if (menu.findItem(R.id.directory_view_play_core_vitamio) != null) {
                menu.removeItem(R.id.directory_view_play_core_vitamio);
            }
            if (menu.findItem(R.id.directory_view_play_core_phone) != null) {
                menu.removeItem(R.id.directory_view_play_core_phone);
            }
        }
    }

    /**
     * Handles the items from all three menus. The privacy item is handled first because it needs
     * neither a row nor visibility. The other items are handled only when the fragment is the
     * visible page; otherwise the call goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.app_view_privacy) {
            FSMediaPlayerViewPrivacyActivity.start(mActivity, true);
            return true;
        }
        if (!getUserVisibleHint()) {
            return super.onContextItemSelected(menuItem);
        }
        // The long-press menu carries AdapterContextMenuInfo, while popup items have none. Without
        // it, the row saved by the popup listener is used.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        int position = -1;
        if (info == null) {
            position = mContextPopupMenuListener.getContextPopupMenuPosition();
        } else {
            position = info.position;
        }

        // Only import and new folder may run without a row. They act on the current directory, so
        // any other item with position -1 shows a toast and goes no further.
        if (position == -1 && (itemId != R.id.directory_view_import && itemId != R.id.directory_view_new_folder)) {
            Util.toaster(getActivity(), R.string.select_an_item);
            return super.onContextItemSelected(menuItem);
        }
        String path = null;
        if (position >= 0) {
            path = mFSListViewAdapter.getFileLocation(position);
        }

        if (itemId == R.id.directory_view_import) {
            ImportFile();
            return true;
        } else if (itemId == R.id.directory_view_new_folder) {
            CreateNewFolder();
            return true;
        } else if (path == null) {
            return super.onContextItemSelected(menuItem);
        }

        if (itemId == R.id.directory_view_export) {
            ExportFile(position);
            return true;
        } else if (itemId == R.id.directory_view_delete) {
            DeleteFile(position);
            return true;
        } else if (itemId == R.id.directory_view_play_auto) {
            PlayFile(position, 0);
            return true;
        } else if (itemId == R.id.directory_view_play_core_vitamio) {
            PlayFile(position, 1);
            return true;
        } else if (itemId == R.id.directory_view_play_core_phone) {
            PlayFile(position, 2);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // browse returns -1 for a file, a row index to select after entering a folder, or another
        // negative value, which puts the selection at the top.
        int nloc = mFSListViewAdapter.browse(position);
        if (nloc == -1) {
            PlayFile(position, 0);
        } else if (nloc >= 0) {
            mListView.setSelection(nloc);
        } else {
            mListView.setSelection(0);
        }
    }

    /**
     * Picks a viewer by testing the extension, in upper case with a trailing ';', against three
     * lists. For "/m/a.mp3" the substring is ".mp3", which becomes ".MP3;" and matches the audio
     * list. The semicolon keeps ".MP" from matching inside ".MP3". For "/a.b/readme" the last '/'
     * comes after the dot, so the key becomes "/README;", which matches nothing.
     */
    private void PlayFile(int position, int core) {
        String FileLocation = mFSListViewAdapter.getFileLocation(position);
        String FileName = mFSListViewAdapter.getFileName(position);
        // 获取扩展名; a name without a dot gives "/name", which matches no type below
        String strExt = FileLocation.substring(Math.max(FileLocation.lastIndexOf('.'), FileLocation.lastIndexOf('/')))
                .toUpperCase(Locale.ENGLISH) + ";";
        if (".MP3;.WAV;.WMA;.MOD;.RA;.CDA;.MID;.MIDI;.MP1;.MP2;.VQF;.OGG;".toUpperCase(Locale.ENGLISH).indexOf(strExt) >= 0) {
            // The path is added to the shared list before the player screen opens, so the player
            // finds it there.
            mSongList.AddPath(FileLocation);
            startActivity(new Intent(mActivity, MusicPlayerActivity.class));
        } else if (".BMP;.JPG;.JPEG;.GIF;.PNG;.TIFF;.ICO;.SVG;"
                .toUpperCase(Locale.ENGLISH).indexOf(strExt) >= 0) {
            ImageViewerActivity.start(mActivity, FileLocation);
        } else if (".MP4;.MPEG4;.MPEG;.AVI;.RMVB;.WMV;.MOV;.3GP;"
                .toUpperCase(Locale.ENGLISH).indexOf(strExt) >= 0) {
            // The video player also gets the display name from the adapter.
            VideoPlayerPhoneActivity.start(mActivity, FileLocation, FileName);
            return;
        } else {
            Toast.makeText(mActivity, "不支持打开当前格式文件", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks for a free name in the current directory and creates the folder there. The base name
     * is tried first, then names ending in "(1)", "(2)" and so on. If the base name and "(1)" are
     * taken, fileNumber reaches 2 and the folder gets the "(2)" name.
     */
    private void CreateNewFolder() {
        if (!mFSListViewAdapter.bCanNewDir) {
            PostMessage(MSG_FILE_NEWDIR_NO_RIGHT);
            return;
        }
        String CurrentDir = mFSListViewAdapter.getCurrentDir();
        int fileNumber = 0;
        // The trailing '/' check avoids both a missing separator and a doubled one when the name
        // is appended.
        if (!CurrentDir.endsWith("/")) {
            CurrentDir += "/";
        }
        String sNewDirName = CurrentDir + "新建文件夹";
        while (true) {
            boolean bCheckFlag = false;
            // Each probe takes the lock on its own. A name counts as free only when neither a file
            // nor a directory by that name exists.
            synchronized (mLibFSShell) {
                if (!mLibFSShell.SFFileExists(sNewDirName)
                        && !mLibFSShell.SFDirectoryExists(sNewDirName)) {
                    bCheckFlag = true;
                }
            }
            if (bCheckFlag)
                break;
            sNewDirName = CurrentDir + "新建文件夹(" + (++fileNumber) + ")";
        }
        boolean bNewDirRet = false;
        synchronized (mLibFSShell) {
            // SFNewDir returns 0 on success.
            bNewDirRet = LibJniFSShell.SFNewDir(sNewDirName) == 0;
        }
        if (bNewDirRet) {
            // The listing is reloaded before the toast so that the new folder is already shown.
            refresh();
            Util.toaster(getActivity(), R.string.new_folder_ok);
        } else {
            Util.toaster(getActivity(), R.string.new_folder_fail);
        }
    }

    /**
     * Asks for confirmation before deleting. The callback deletes the row's path as a file or as a
     * directory and shows the failure dialog if that did not work.
     */
    private void DeleteFile(int position) {
        if (!mFSListViewAdapter.bCanDelete) {
            PostMessage(MSG_FILE_DELETE_NO_RIGHT);
            return;
        }
        final String sSFFileFullPath = mFSListViewAdapter
                .getFileLocation(position);
        CommonDialogs.deleteFile(getActivity(), sSFFileFullPath, new FSRunnable() {

            @Override
            public void run(Object data) {
                boolean bCheckFlag = false;
                int nMsgCode = 0;
                synchronized (mLibFSShell) {
                    // A file is deleted with SFDelete and a directory with SFRemoveDir, which
                    // returns 0 on success. Both failures share the same code. A path that is
                    // neither gets the path-not-found code, and bCheckFlag stays false so that
                    // code is posted.
                    if (mLibFSShell.SFFileExists(sSFFileFullPath)) {
                        bCheckFlag = mLibFSShell.SFDelete(sSFFileFullPath);
                        nMsgCode = MSG_DIR_DELETE_FAIL;
                    } else if (mLibFSShell.SFDirectoryExists(sSFFileFullPath)) {
                        bCheckFlag = mLibFSShell.SFRemoveDir(sSFFileFullPath) == 0;
                        nMsgCode = MSG_DIR_DELETE_FAIL;
                    } else {
                        nMsgCode = MSG_PATH_NOT_EXISTS;
                    }
                    // The last error is read inside the same lock as the delete, so another
                    // thread's disk call cannot change it first.
                    int nLastErr = mLibFSShell.SFGetLastError();
                    if (!bCheckFlag) {
                        PostMessage(nMsgCode, nLastErr);
                    }
                }
                // The list is reloaded after a success and after a failure.
                refresh();
            }
        }).show();
    }

    /**
     * Copies a disk file into a local folder the user picks. The folder dialog starts on external
     * storage when it is mounted and at "/" otherwise. The progress dialog gets three events: the
     * copy itself, a cancel that sets hasCanceled, and a reload of the listing.
     */
    private void ExportFile(int position) {
        if (!mFSListViewAdapter.bCanExport) {
            PostMessage(MSG_FILE_EXPORT_NO_RIGHT);
            return;
        }
        final String sSFFileFullPath = mFSListViewAdapter.getFileLocation(position);
        final String sSFFileName = mFSListViewAdapter.getFileName(position);
        String mPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            mPath = "/";
        }
        SaveFileDialog dialog = new SaveFileDialog();
        Map<String, Integer> images = new HashMap<String, Integer>();
        images.put("/", R.drawable.ic_down); // 根据情况来添加
        images.put("..", R.drawable.ic_backward_normal_w); // 根据情况来添加
        images.put(".", R.drawable.ic_menu_folder); // 根据情况来添加
        String strExport_File = "导出文件-请选择目录";
        dialog.createDialog(101,
                mActivity, strExport_File, mPath, new FileDialogCallback() {
                    @Override
                    public void OnBtnConfirmClick(Bundle data) {
                        // The save dialog returns the chosen folder under "CurDir".
                        final String sLocalDir = data.getString("CurDir");
                        new ProgressBoxDialog(getActivity(), sLocalDir, "正在导出文件", new ProgressBoxDialog.ProgressEvent(this) {
                            @Override
                            public void run(Object data, ProgressBoxDialog dlg) {
                                File localDir = new File(sLocalDir);
                                // Each early exit posts its code and sets progress to 100, so the
                                // progress dialog is finished on every path.
                                if (!localDir.isDirectory() || !localDir.canRead()) {
                                    PostMessage(MSG_PATH_NOT_EXISTS);
                                    if (dlg != null) {
                                        dlg.setProgressPos(100);
                                    }
                                    return;
                                }
                                String sLocalFileFullPath = sLocalDir;
                                if (!sLocalFileFullPath.endsWith("/")) {
                                    sLocalFileFullPath += "/";
                                }
                                sLocalFileFullPath += sSFFileName;
                                File localFile = new File(sLocalFileFullPath);
                                // The copy stops if a directory has the target name or if an
                                // existing file there cannot be written. An existing writable file
                                // is deleted first so the copy starts from an empty file.
                                if (localFile.isDirectory() || (localFile.exists() && !localFile.canWrite())) {
                                    PostMessage(MSG_FILE_HAS_EXISTS);
                                    if (dlg != null) {
                                        dlg.setProgressPos(100);
                                    }
                                    return;
                                }
                                if (localFile.exists()) {
                                    if (!localFile.delete()) {
                                        PostMessage(MSG_FILE_DELETE_FAIL);
                                        if (dlg != null) {
                                            dlg.setProgressPos(100);
                                        }
                                        return;
                                    }
                                }
                                int nSSHandle;
                                synchronized (mLibFSShell) {
                                    nSSHandle = mLibFSShell
                                            .SFOpen(sSFFileFullPath);
                                }
                                // -1 means the disk file could not be opened.
                                if (nSSHandle != -1) {
                                    try {
                                        FileOutputStream fos = new FileOutputStream(localFile);
                                        int nSize = 0;
                                        int nPos = 0;
                                        synchronized (mLibFSShell) {
                                            // The disk size is narrowed to int, and it sets both
                                            // the loop count and the progress scale.
                                            nSize = (int) mLibFSShell
                                                    .SFGetSize(nSSHandle);
                                        }
                                        if (nSize > 0) {
                                            // Copies in chunks of up to 64 KiB. A 200 KiB file
                                            // takes chunks of 64, 64, 64 and 8 KiB. The loop stops
                                            // at the end of the file, on a cancel, or when a read
                                            // returns 0 or -1.
                                            final int ONCE_READ_SIZE = 64 * 1024;
                                            final int MAX_READ_SIZE = ONCE_READ_SIZE;
                                            int nReadSize = nSize;
                                            byte[] nbuf = new byte[ONCE_READ_SIZE];
                                            int nTotalRead = 0;
                                            while (nReadSize > 0 && !dlg.hasCanceled) {
                                                int nOnceRead = nReadSize > MAX_READ_SIZE ? MAX_READ_SIZE : nReadSize;
                                                try {
                                                    synchronized (mLibFSShell) {
                                                        nTotalRead = mLibFSShell.SFRead(nSSHandle, nbuf, nOnceRead);
                                                    }
                                                    if (nTotalRead == -1 || nTotalRead == 0) {
                                                        break;
                                                    } else {
                                                        fos.write(nbuf, 0, nTotalRead);
                                                    }
                                                    if (nTotalRead < nTotalRead) {
                                                        PostMessage(MSG_FILE_WRITE_FAIL);
                                                        break;
                                                    } else {
                                                        nReadSize -= nTotalRead;
                                                        nPos += nTotalRead;
                                                        /* 增加进度框显示进度内容 */
                                                        if (dlg != null) {
                                                            // The multiply is done in long, because nPos * 100
                                                            // would overflow int for files above about 21 MB.
                                                            // After the first 64 KiB chunk of a 200 KiB file
                                                            // this gives 65536 * 100 / 204800 = 32.
                                                            dlg.setProgressPos((int) (nPos * 100L / nSize));
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    PostMessage(MSG_FILE_ACCESS_FAIL);
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }
                                        // The disk handle is closed whenever the loop ends,
                                        // including after a cancel or a read error. The done code
                                        // is posted only when the whole file was copied.
                                        synchronized (mLibFSShell) {
                                            LibJniFSShell.SFClose(nSSHandle);
                                        }
                                        // An empty disk file skips the loop with nPos and nSize
                                        // both 0, so it still counts as done and leaves an empty
                                        // local file.
                                        if (nPos == nSize)
                                            PostMessage(MSG_FILE_EXPORT_DONE);
                                        try {
                                            fos.close();
                                        } catch (IOException e) {
                                            PostMessage(MSG_FILE_ACCESS_FAIL);
                                            e.printStackTrace();
                                        }
                                    } catch (FileNotFoundException e) {
                                        // When the local file cannot be opened for writing, the
                                        // disk handle opened above is still closed.
                                        synchronized (mLibFSShell) {
                                            LibJniFSShell.SFClose(nSSHandle);
                                        }
                                        PostMessage(MSG_FILE_CREATE_FAIL);
                                        e.printStackTrace();
                                    }
                                    if (dlg != null) {
                                        dlg.setProgressPos(100);
                                    }
                                } else {
                                    PostMessage(MSG_FILE_NOT_EXISTS);
                                    if (dlg != null) {
                                        dlg.setProgressPos(100);
                                    }
                                    return;

                                }
                            }
                        }, new ProgressBoxDialog.ProgressEvent(this) {
                            @Override
                            public void run(Object data, ProgressBoxDialog dlg) {
                                dlg.hasCanceled = true;
                            }
                        }, new ProgressBoxDialog.ProgressEvent(this) {
                            @Override
                            public void run(Object data, ProgressBoxDialog dlg) {
                                refresh();
                            }
                        }).Show();
                    }
                }, ".*;", images).show();
    }

    /**
     * Copies a local file the user picks into the current disk directory. The root is refused
     * without a dialog, and the folder popup hides this item there too.
     */
    private void ImportFile() {
        if(mFSListViewAdapter.isRoot()) {
            return;
        }
        if (!mFSListViewAdapter.bCanImport) {
            PostMessage(MSG_FILE_IMPORT_NO_RIGHT);
            return;
        }
        String mPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            mPath = "/";
        }
        OpenFileDialog dialog = new OpenFileDialog();
        Map<String, Integer> images = new HashMap<String, Integer>();
        images.put("/", R.drawable.ic_down); // 根据情况来添加
        images.put("..", R.drawable.ic_backward_normal_w); // 根据情况来添加
        images.put(".", R.drawable.ic_menu_folder); // 根据情况来添加
        String strImport_File = "导入文件-请选择文件";
        dialog.createDialog(101,
                mActivity, strImport_File, mPath, new FileDialogCallback() {
                    @Override
                    public void OnBtnConfirmClick(Bundle data) {
                        // The open dialog returns the chosen file under "Path".
                        final String sLocalFile = data.getString("Path");
                        new ProgressBoxDialog(getActivity(), sLocalFile, "正在导入文件", new ProgressBoxDialog.ProgressEvent(this) {
                            @Override
                            public void run(Object data, ProgressBoxDialog dlg) {
                                File localFile = new File(sLocalFile);
                                if (!localFile.isFile() || !localFile.canRead()) {
                                    PostMessage(MSG_FILE_NOT_EXISTS);
                                    if (dlg != null) {
                                        dlg.setProgressPos(100);
                                    }
                                    return;
                                }
                                String CurrentDir = mFSListViewAdapter.getCurrentDir();
                                if (!CurrentDir.endsWith("/")) {
                                    CurrentDir += "/";
                                }
                                // The disk file keeps the local file's name and goes into the
                                // current directory.
                                String sSFFileFullPath = CurrentDir + localFile.getName();
                                int nSSHandle = -1;
                                synchronized (mLibFSShell) {
                                    // Opening the target only tests whether it exists. If it does,
                                    // the handle is closed and the file deleted before it is
                                    // created again, and a failed delete ends the import.
                                    nSSHandle = mLibFSShell.SFOpen(sSFFileFullPath);
                                }
                                if (nSSHandle != -1) {
                                    synchronized (mLibFSShell) {
                                        LibJniFSShell.SFClose(nSSHandle);
                                    }
                                    boolean bDelRet = false;
                                    synchronized (mLibFSShell) {
                                        bDelRet = mLibFSShell.SFDelete(sSFFileFullPath);
                                    }
                                    if (!bDelRet) {
                                        PostMessage(MSG_FILE_DELETE_FAIL);
                                        if (dlg != null) {
                                            dlg.setProgressPos(100);
                                        }
                                        return;
                                    }
                                }
                                synchronized (mLibFSShell) {
                                    // SFCreate returns -1 when the file cannot be created.
                                    nSSHandle = mLibFSShell.SFCreate(sSFFileFullPath);
                                }
                                if (nSSHandle == -1) {
                                    PostMessage(MSG_FILE_CREATE_FAIL);
                                    if (dlg != null) {
                                        dlg.setProgressPos(100);
                                    }
                                    return;
                                }
                                int nSize = 0;
                                int nDstReadPos = 0;
                                try {
                                    FileInputStream fis = new FileInputStream(localFile);
                                    try {
                                        // The size comes from available(), which for a local
                                        // FileInputStream is the number of bytes left to read. If
                                        // it fails, nSize stays 0 and the copy loop is skipped.
                                        nSize = fis.available();
                                    } catch (IOException e) {
                                        PostMessage(MSG_FILE_ACCESS_FAIL);
                                        e.printStackTrace();
                                    }
                                    if (nSize > 0) {
                                        final int ONCE_WRITE_SIZE = 64 * 1024;
                                        final int MAX_WRITE_SIZE = ONCE_WRITE_SIZE;
                                        int nReadPos = nSize;
                                        byte[] nbuf = new byte[ONCE_WRITE_SIZE];
                                        int nTmpReadPos = 0;
                                        int nDstTotalWrite = 0;
                                        // Reads up to 64 KiB per pass. A chunk that the disk
                                        // accepts only in part posts the write-fail code and stops
                                        // the loop. A read of -1, a cancel or an IOException also
                                        // ends the loop.
                                        while (nReadPos > 0 && !dlg.hasCanceled) {
                                            int nOnceSize = 0;
                                            if (nReadPos > MAX_WRITE_SIZE) {
                                                nOnceSize = MAX_WRITE_SIZE;
                                            } else {
                                                nOnceSize = nReadPos;
                                            }
                                            try {
                                                nTmpReadPos = fis.read(nbuf, 0, nOnceSize);
                                                if (nTmpReadPos == -1) {
                                                    break;
                                                }
                                                if (nTmpReadPos > 0) {
                                                    synchronized (mLibFSShell) {
                                                        nDstTotalWrite = mLibFSShell.SFWrite(nSSHandle, nbuf, nTmpReadPos);
                                                    }
                                                    if (nDstTotalWrite < nTmpReadPos) {
                                                        PostMessage(MSG_FILE_WRITE_FAIL);
                                                        break;
                                                    } else {
                                                        nReadPos -= nTmpReadPos;
                                                        nDstReadPos += nDstTotalWrite;
                                                        /* 增加进度框显示进度内容 */
                                                        if (dlg != null) {
                                                            // The progress is computed in long, like the export;
                                                            // 128 KiB of a 256 KiB file gives 50.
                                                            dlg.setProgressPos((int) (nDstReadPos * 100L / nSize));
                                                        }
                                                    }
                                                }
                                            } catch (IOException e) {
                                                PostMessage(MSG_FILE_ACCESS_FAIL);
                                                e.printStackTrace();
                                                break;
                                            }
                                        }
                                    }
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        PostMessage(MSG_FILE_ACCESS_FAIL);
                                        e.printStackTrace();
                                    }
                                } catch (FileNotFoundException e1) {
                                    PostMessage(MSG_FILE_NOT_EXISTS);
                                    e1.printStackTrace();
                                }
                                // The disk handle is closed once on every path after SFCreate,
                                // including when the local file cannot be opened.
                                synchronized (mLibFSShell) {
                                    LibJniFSShell.SFClose(nSSHandle);
                                }
                                // Done only when the whole local file reached the disk; a failure
                                // has posted its own code, a cancel none.
                                if (nDstReadPos == localFile.length())
                                    PostMessage(MSG_FILE_IMPORT_DONE);
                                if (dlg != null) {
                                    dlg.setProgressPos(100);
                                }
                                return;
                            }
                        }, new ProgressBoxDialog.ProgressEvent(this) {
                            @Override
                            public void run(Object data, ProgressBoxDialog dlg) {
                                dlg.hasCanceled = true;
                            }
                        }, new ProgressBoxDialog.ProgressEvent(this) {
                            @Override
                            public void run(Object data, ProgressBoxDialog dlg) {
                                refresh();
                            }
                        }).Show();
                    }
                }, ".*;", images).show();
    }

    /**
     * Sorting is not offered here, so any sort type only shows a toast.
     */
    @Override
    public void sortBy(int sortType) {
        Util.toaster(getActivity(), R.string.notavailable);
    }

    /**
     * Reloads the adapter and stops the pull-to-refresh spinner. It needs onCreateView to have
     * run, because mSwipeRefreshLayout is set there.
     */
    @Override
    public void refresh() {
        if (mFSListViewAdapter != null) {
            mFSListViewAdapter.refresh();
            focusHelper(mFSListViewAdapter.getCount() == 0);
        } else {
            focusHelper(true);
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * Only a change from not ready to ready reloads the list, through display. For example, a call
     * with true while the flag is already true just stores the value without a reload.
     */
    public void setReadyToDisplay(boolean ready) {
        if (ready && !mReadyToDisplay) {
            display();
        } else {
            mReadyToDisplay = ready;
        }
    }

    /**
     * Sets the flag and reloads the list even if it was already ready.
     */
    public void display() {
        mReadyToDisplay = true;
        refresh();
    }

    /**
     * Appends the version reported by the shell to the app name, for example "name v" followed by
     * that version.
     */
    protected String getTitle() {
        return getString(R.string.fsmediaplayer) + " v"
                + mLibFSShell.SFGetVersion();
    }

    /**
     * Opens the row popup and stores its row for onContextItemSelected, since popup items carry no
     * row. Before Honeycomb it calls performLongClick on the row view, which leads to the context
     * menu path. It prunes the items the same way as onCreateContextMenu.
     */
    FSListViewAdapter.ContextPopupMenuListener mContextPopupMenuListener = new FSListViewAdapter.ContextPopupMenuListener() {
        // Starts at 0 and holds the last row whose popup was opened; the folder popup reads it
        // too, but the items it offers do not use it.
        private int ContextPopupMenuPosition;

        @Override
        public void onPopupMenu(View v, int position) {
            if (!SysUtil.isHoneycombOrLater()) {
                v.performLongClick();
            } else {
                setContextPopupMenuPosition(position);
                android.widget.PopupMenu popupMenu = new android.widget.PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate(R.menu.directory_view, popupMenu.getMenu());
                Menu menu = popupMenu.getMenu();
                if (menu.findItem(R.id.directory_view_export) != null) {
                    if (!mFSListViewAdapter.bCanExport) {
                        menu.removeItem(R.id.directory_view_export);
                    }
                }
                if (menu.findItem(R.id.directory_view_delete) != null) {
                    if (!mFSListViewAdapter.bCanDelete) {
                        menu.removeItem(R.id.directory_view_delete);
                    }
                }
                if (menu.findItem(R.id.directory_view_play_core_vitamio) != null) {
                    menu.removeItem(R.id.directory_view_play_core_vitamio);
                }
                if (menu.findItem(R.id.directory_view_play_core_phone) != null) {
                    menu.removeItem(R.id.directory_view_play_core_phone);
                }
                popupMenu.setOnMenuItemClickListener(
                        new android.widget.PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                return onContextItemSelected(item);
                            }
                        });
                popupMenu.show();
            }
        }

        @Override
        public int getContextPopupMenuPosition() {
            return ContextPopupMenuPosition;
        }

        @Override
        public void setContextPopupMenuPosition(int position) {
            ContextPopupMenuPosition = position;
        }
    };
}
