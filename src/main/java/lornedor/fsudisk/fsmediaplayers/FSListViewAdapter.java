/*
 * Backs a list view that browses USB storage devices and, once a device is opened through the
 * native LibJniFSShell, the folders and files on it, kept as a tree of Node objects whose current
 * node's children are the rows. The root list comes from USBStorageHelper. Entering a device node
 * calls OpenDiskNodeEx, which runs SFOpenDiskThread to log in and check device binding, waits
 * about a second, and otherwise gets the result later through mEventHandler messages that also
 * drive a progress dialog. Once a device is open, populateNode turns GetFileList output into
 * sorted child nodes with a '..' row first. mCurrentDir holds the logical path, which starts with
 * the device name kept in mCurrentRoot and is mapped onto the drive prefix in ROOT_DIR whenever a
 * shell path is needed. Every shell call here holds the mLibFSShell monitor, so the open thread
 * and the UI thread do not use the shell at the same time.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

import lornedor.common.dialogs.InputBoxDialog;
import lornedor.common.dialogs.MessageDialog;
import lornedor.common.string.StringList;
import lornedor.common.util.Strings;
import lornedor.common.util.Util;
import lornedor.device.usb.USBStorageHelper;
import lornedor.fsudisk.fsmediaplayers.util.CpuUtils;
import lornedor.fsudisk.fsmediaplayers.util.GuidUtils;
import lornedor.fsudisk.fsmediaplayers.util.NetWorkUtils;
import lornedor.fsudisk.fsmediaplayers.util.SettingsUtils;
import lornedor.fsudisk.fsmediaplayers.util.StrUtils;
import lornedor.fsudisk.fsshell.FSShellInstance;
import lornedor.fsudisk.fsshell.LibJniFSShell;

/**
 * show the directory list.
 * FSListViewAdapter()是构造函数，初始化根目录和当前目录
 */
public class FSListViewAdapter extends BaseAdapter {
    public static final String TAG = "LORNEDOR/FSUDisk/FSDemo/FSDemoListViewAdapter";
    /**
     * Sent when the open thread ends; arg1 carries its result code, where 0 means the login worked
     * and -1001 means this phone is not in the disk's binding list.
     */
    public static final int MSG_USB_OPEN_FINISH = 2235;
    /**
     * Drives the open-wait dialog: arg1 -1 shows it, 0 dismisses it, and 1 to 3 set the waiting
     * message with that many trailing dots.
     */
    public static final int MSG_USB_OPEN_DLG_UI = 2236;
    public static final String STR_USB_OPEN_WAIT = "正在打开，请稍候（可能需要等待几分钟）";
    /**
     * Private codes handled by mEventHandler: bind slots left (the count travels in arg1), phone
     * not bound, and show the debug log.
     */
    private final int MSG_CAN_BOUND_COUNT = 13001;
    private final int MSG_NOT_BOUND_PHONE = 13002;
    private final int MSG_DEBUG_SHOW = 15001;
    private Context FContext;
    private LayoutInflater mInflater;   // 从XML文件中获取布局
    /**
     * Node whose children are the visible rows; getCount, getView and every position-based
     * accessor index into its children list.
     */
    private Node mCurrentNode;
    /**
     * mCurrentDir is null while the device list is shown; below that level the path starts with
     * the device name, which mCurrentRoot keeps so it can be swapped for ROOT_DIR.
     */
    private String mCurrentDir, mCurrentRoot;   // 当前目录，当前根目录
    /**
     * Drive prefix of the open disk, set by populateNode to ROOT_DIR_1 when that drive exists and
     * to ROOT_DIR_0 otherwise.
     */
    public String ROOT_DIR = "";
    /**
     * Read once from the audio_title_alignment preference and applied to the title of each newly
     * inflated row.
     */
    private int mAlignMode;
    private ContextPopupMenuListener mContextPopupMenuListener;
    /**
     * Attribute bit tested against SFGetAttr; folders that have it set are left out of listings.
     */
    public static final int faSysHidden = 0x00100000;
    /**
     * Names starting with this are hidden from listings; a node named exactly this is the refresh
     * row shown when no device is found.
     */
    public static final String HIDE_HEAD = ".";
    public static final String ROOT_DIR_0 = "0:" + "/";
    public static final String ROOT_DIR_1 = "1:" + "/";
    /**
     * Passed to SFDiskSetDriverMode before each login attempt in SFOpenDiskThread.
     */
    private static final int FDriverMode = 0;
    private LibJniFSShell mLibFSShell = null;
    private USBStorageHelper USBStorage;
    private Node mRootNode;
    public ImageView folder_menu;
    /**
     * Shared wait dialog: OpenDiskNodeEx configures it, while showing, message changes and
     * dismissal happen only in mEventHandler's MSG_USB_OPEN_DLG_UI case.
     */
    private ProgressDialog mUDiskOpenWaitDlg;



    /**
     * Passes a null root, so the adapter starts at the USB device list with mCurrentDir null; menu
     * is kept in folder_menu.
     */
    public FSListViewAdapter(Context context, ImageView menu) {
        this.folder_menu = menu;

        FSListViewAdapter_Core(context, null);
    }

    /**
     * Writes under the sDbgLog lock because the open thread writes while the handler reads; an
     * empty string clears the log, which SFOpenDiskThread does before it starts logging an
     * attempt.
     */
    private void DbgPrint(String s)
    {
        synchronized (sDbgLog){
            if(s.isEmpty())
            {
                sDbgLog.Clear();
                return ;
            }
            sDbgLog.Add(s);
        }
    }


    /**
     * Asks the handler to show the collected log in a message box on the handler's thread.
     */
    private void DbgView()
    {
        PostMessage(MSG_DEBUG_SHOW);
    }

    private void MessageBox(String strMsg,String title)
    {
        MessageDialog.MessageBox(FContext,strMsg,title,null,true);
    }

    private void PostMessage(final int msg)
    {
        PostMessage(msg, 0);
    }

    /**
     * Callable from the open thread: the Runnable is queued on mEventHandler and only then obtains
     * and sends the message, so it lands behind work already posted. Err goes into arg1, e.g.
     * PostMessage(MSG_CAN_BOUND_COUNT, 2) makes the handler report two slots left.
     */
    private void PostMessage(final int Msg,final int Err)
    {
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                Message m = mEventHandler.obtainMessage(Msg, null);
                m.arg1 = Err;
                mEventHandler.sendMessage(m);
            }
        });
    }

    /**
     * Merges the helper's device list into currentnode: adds a device node for each listed name
     * not already present and, for the root, drops children whose name is no longer listed. With
     * no devices the root is reset to a single refresh row.
     */
    private void BuildRootList(Node currentnode)
    {
        int k, i,c;
        StringList sl = USBStorage.GetList();
        c = sl.getCount();
        if (c > 0) {
            for (i = 0; i < sl.getCount(); ++i)
            {
                String name = sl.GetName(i);
                String vid_pid = sl.GetValue(i);
                // Devices whose id starts with one of three listed prefixes get the dev_name
                // string resource in front of the id shown in the row label.
                if(vid_pid.startsWith("090C") || vid_pid.startsWith("C0D1") || vid_pid.startsWith("F118"))
                {
                    String Name = FContext.getString(R.string.dev_name);
                    vid_pid = Name + "_" + vid_pid;
                }

                // The duplicate check applies only when filling the root node, so a device that is
                // still attached keeps its existing node, with its open status and cached
                // children.
                boolean exists = false;
                if(currentnode== mRootNode ) {
                    // find name
                    if(mRootNode != null) {
                        for (Node childnode : mRootNode.children) {
                            if (childnode.name.equals(name)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }

                if (exists)
                    continue;
                // The label numbers devices from 1 in list order, e.g. the third entry gets _3;
                // name stays the key used to open and match the device.
                Node node = new Node(name, String.format("USB设备_%d(%s)", i+1, vid_pid));
                node.isFile = false;
                node.isDev = true; // 设备节点
                // Starting below OPEN_SUCCESS makes browse call OpenDiskNodeEx the first time this
                // node is entered.
                node.OpenStatus = UDISK_STATUS_NO_PERMISSION;
                currentnode.addChildNode(node);
            }

            if(currentnode== mRootNode && mRootNode != null) // 找出已经拔出的设备,从列表中剔除
            {
                // Walks backwards so a removal does not shift entries not yet checked; e.g. root
                // [A, C] with devices [A, B] becomes [A, C, B] above and ends as [A, B] here.
                for(i = mRootNode.children.size() - 1; i >= 0; --i)
                {
                    Node node = mRootNode.children.get(i);
                    boolean exists = false;
                    for(k = 0; k < c; ++k)
                    {
                        String name = sl.GetName(k);
                        if(node.name.equals(name))
                        {
                            exists = true;
                            break;
                        }
                    }
                    if(!exists)
                    {
                        mRootNode.children.remove(i);
                    }
                }
            }
        } else {  // 没有设备
            if (mRootNode != null)
                mRootNode.children.clear();
            // The '.' row is shown by getView as a refresh prompt, and browse('.') at the root
            // rebuilds the list from it.
            Node node = new Node(HIDE_HEAD, "找不到USB设备");
            mRootNode.addChildNode(node);
        }
        // Lets the ListView reread getCount and the rows after the merge.
        notifyDataSetChanged();
    }
    private void populateNode(Node ChildNode, String rootdir){
        populateNode(ChildNode,rootdir,0);
    }

    /**
     * Fills ChildNode from rootdir. A null rootdir means the root, so any open disk is closed and
     * the device list is rebuilt. A device node is listed from its drive root, and any other node
     * from the shell path in rootdir.
     */
    private void populateNode(Node ChildNode, String rootdir, int options){
        String strCurDir = null;
        if (rootdir == null) {
            CloseDiskNode();
            BuildRootList(ChildNode);
            return;
        }
        ArrayList<String> files = new ArrayList<String>();
        // A device node that is not open gets only a '..' row whose label gives the reason:
        // failure with its OpenRet code, a pending permission request, or no permission.
        if (ChildNode.isDev) {
            if (ChildNode.OpenStatus != UDISK_STATUS_OPEN_SUCCESS) {
                if (ChildNode.OpenStatus == UDISK_STATUS_OPEN_FAIL) {
                    ChildNode.children.clear();
                    Node node = new Node("..", String.format("返回上一层(打开失败%d)", ChildNode.OpenRet));
                    ChildNode.children.add(0,node);
                }
                else{
                    ChildNode.children.clear();
                    if(ChildNode.OpenStatus == UDISK_STATUS_WAIT_PERMISSION)
                    {
                        Node node = new Node("..", "返回上一层(正在申请权限，请允许访问该USB设备...)");
                        ChildNode.children.add(0,node);
                    }
                    else {
                        Node node = new Node("..", "返回上一层(未获得权限.)");
                        ChildNode.children.add(0,node);
                    }
                }
                return;
            }
            // An open device is listed from its drive root; ROOT_DIR is recorded here so later
            // path mapping uses the same drive.
            synchronized (mLibFSShell) {
                if (mLibFSShell.SFDirectoryExists(ROOT_DIR_1)) {
                    mLibFSShell.GetFileList(ROOT_DIR_1, files);
                    ROOT_DIR = ROOT_DIR_1;
                } else {
                    mLibFSShell.GetFileList(ROOT_DIR_0, files);
                    ROOT_DIR = ROOT_DIR_0;
                }

                strCurDir = ROOT_DIR;
            }
        } else { // 不是设备节点
            String pRootDir = rootdir;
            if(pRootDir.startsWith("//"))
                pRootDir = pRootDir.replaceFirst("//","");
            pRootDir = pRootDir.replaceAll("//","/");
            strCurDir = Strings.stripTrailingSlash(pRootDir) + "/";
            synchronized (mLibFSShell) {
                mLibFSShell.GetFileList(strCurDir, files);
            }
        }
        // Reused for each entry's full path and cleared after each use.
        StringBuilder pathbuilder = new StringBuilder(100); //创建StringBuilder对象
        if (files.size() >= 1) {
            // Shell entries are tagged 0= for folders and 1= for files; folder entries sort first,
            // then plain string order within each group.
            Collections.sort(files, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    if (o1.startsWith("0=") && o2.startsWith("1=")) {
                        //directory before file
                        return -1;
                    }
                    if (o1.startsWith("1=") && o2.startsWith("0=")) {
                        return 1;
                    }
                    return o1.compareTo(o2);
                }
            });
            for (int i = 0; i < files.size(); i++) {
                String FileDir = "";
                boolean IsFile = false;
                String CurFileDir = files.get(i);
                // Raw entries that are or start with '.' are dropped, and entries with neither tag
                // are skipped below.
                if(CurFileDir.equals(HIDE_HEAD) || CurFileDir.equals("..") || CurFileDir.startsWith(HIDE_HEAD))
                    continue;
                if(CurFileDir.startsWith("0=")) {
                    FileDir = CurFileDir.substring(2);
                    IsFile = false;
                } else if(CurFileDir.startsWith("1=")) {
                    FileDir = CurFileDir.substring(2);
                    IsFile = true;
                } else {
                    continue;
                }
                // After the tag is removed, names starting with '.' are hidden too.
                if(FileDir.startsWith(HIDE_HEAD)) // 隐藏目录
                    continue;

                Node node = new Node(FileDir);
                node.isFile = IsFile;
                pathbuilder.append(rootdir);
                pathbuilder.append("/");
                pathbuilder.append(FileDir);

                    // Full path for acceptedPath is rootdir, a slash and the name; the builder is
                    // emptied so the next entry starts fresh.
                    String path_srting = pathbuilder.toString();
                    pathbuilder.setLength(0);

                    if(IsFile){
                        if(!acceptedPath(path_srting)) {
                            continue;
                        }
                    } else { // 跳过系统隐藏目录
                        synchronized (mLibFSShell) {
                            // strCurDir already ends in a slash, so this doubles it, e.g.
                            // 1:/Music/ and Pop give 1:/Music//Pop, which StripFilePath collapses
                            // to 1:/Music/Pop before the attribute lookup.
                            String currentpath = strCurDir + "/" + FileDir;
                            String strFilePath = StripFilePath(currentpath);
                            if((mLibFSShell.SFGetAttr(strFilePath) &faSysHidden) == faSysHidden)
                                continue;
                        }
                    }
                    ChildNode.addChildNode(node);

                }
                 // Node.compareTo puts folders before files and orders names case-insensitively;
                 // the '..' row is inserted after sorting so it stays at position 0, which
                 // getAllFileLocations relies on.
                 Collections.sort(ChildNode.children); // 文件夹在前，文件在后的顺序

            }
        Node node = new Node("..");// 返回上一层
        ChildNode.children.add(0, node);

        }

    /**
     * Shared setup: gets the shell instance, builds the helper, dialog and inflater, creates the
     * root node from rootMRL and lists it, and reads the alignment preference.
     */
    private void FSListViewAdapter_Core(Context context, String rootMRL)
    {
        if (rootMRL != null) {
            rootMRL = Strings.stripTrailingSlash(rootMRL);
        }

        Log.v(TAG, "rootMRL is "+rootMRL);
        mLibFSShell = FSShellInstance.getLibFSShellInstance();
        FContext = context;
        mUDiskOpenWaitDlg = new ProgressDialog(context);
        USBStorage = new USBStorageHelper(context, "lornedor.fsudisk.fsmediaplayer");
        // Field initializers run before the constructor body, so mEventHandler already exists here
        // when the helper receives it as its PermissionHandler.
        USBStorage.PermissionHandler = mEventHandler;
        mInflater = LayoutInflater.from(context);
        mRootNode = new Node(rootMRL);
        this.mCurrentDir = rootMRL;
        populateNode(mRootNode, this.mCurrentDir);
        mCurrentNode = mRootNode;
        // The preference holds a number as text; a value that is not an integer makes
        // Integer.valueOf throw here.
        mAlignMode = Integer.valueOf(PreferenceManager.
                getDefaultSharedPreferences(context).getString("audio_title_alignment", "0"));
    }

    /**
     * Row count is the current node's child count, including the '..' row.
     */
    public int getCount() {
        return mCurrentNode.children.size();
    }

    /**
     * Rows are addressed by position through getFileName, getFileLocation and browse rather than
     * through item objects or ids.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public boolean hasStableIds() {
        return false;
    }

    /**
     * Binds the child at position into a recycled or new row: title, an info line, an icon, and a
     * more button for files only.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        DirectoryViewHolder holder;
        Node node = mCurrentNode.children.get(position); // 获取子节点
        Context context = FContext;
        // The ViewHolder stored as the tag spares repeated findViewById calls when the ListView
        // recycles a row.
        if (convertView == null) { //convertView为空，建立视图
            convertView = mInflater.inflate(R.layout.directory_view_item, parent, false);
            holder = new DirectoryViewHolder();
            holder.layout = convertView.findViewById(R.id.layout_item);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.title.setSelected(true);
            Util.setAlignModeByPref(mAlignMode, holder.title);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (ImageView) convertView.findViewById(R.id.dvi_icon);
            holder.more = (ImageView) convertView.findViewById(R.id.item_more);
            convertView.setTag(holder);
        } else { // 有视图
            holder = (DirectoryViewHolder) convertView.getTag();
        }

        String info = "";
        // Files show their raw name; folders and devices show getVisibleName, which appends any
        // status tip left by opening.
        if (node.isFile()) {
            Log.d(TAG, "Loading file " + node.name);
            holder.title.setText(node.name); // 显示文件名
            info = "file";
        } else {
            holder.title.setText(node.getVisibleName());
        }

        // Info line: a parent-folder label for '..', a refresh prompt for '.', and counts of
        // cached subfolders and files for other folders.
        if (node.name.equals("..")) {
            info = context.getString(R.string.parent_folder);

        } else if(node.name.equals(".")) {
            info = "点击刷新...";

        } else if (!node.isFile()) {
            int subFolder = node.subfolderCount();
            int subfiles = node.subfilesCount();

            // Counts come from the cached children only, e.g. 2 folders and 3 files give the two
            // plural strings joined by a comma, and an unvisited folder with no cached children
            // shows nothing.
            if (subFolder > 0) {
                info += context.getResources().getQuantityString(R.plurals.subfolders_quantity,
                        subFolder, subFolder);
            }
            if (subFolder > 0 && subfiles > 0) {
                info += ", ";
            }
            if (subfiles > 0) {
                info += context.getResources().getQuantityString(R.plurals.subfiles_quantity,
                        subfiles, subfiles);
            }
        }

        // INVISIBLE hides the info line but keeps its space in the layout.
        if ("".equals(info)) {
            holder.text.setVisibility(View.INVISIBLE);
        } else{
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(info);
        }

        if (node.isFile()) {
            holder.icon.setImageResource(R.drawable.icon); // 图标设置
        } else {
            holder.icon.setImageResource(R.drawable.ic_menu_folder); // 文件夹图标
        }

        // The click listener is set again on every bind, so a recycled row always reports its
        // current position to the popup menu listener.
        if (isChildFile(position)) {
            holder.more.setVisibility(View.VISIBLE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mContextPopupMenuListener != null)
                        mContextPopupMenuListener.onPopupMenu(v, position);
                }

            });
        } else
            holder.more.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Returns -1 for a file and -2 for a folder whose name starts with '.' (other than '.' and
     * '..'); otherwise the result of browse(String).
     */
    public int browse(int position) {
        int ret = 0;
        Node node = mCurrentNode.children.get(position);
        if (node.isFile()) {
            ret = -1;
        } else {
            String name = node.name;
            if (!name.equals(".") && !name.equals("..") && name.startsWith(".") && name.length() > 1)
                ret = -2;
            else
                ret = browse(node.name);
        }
        return ret;
    }
    /**
     * Moves to childName and updates mCurrentDir and mCurrentNode. Returns -5 after a root
     * refresh, -6 after stepping back to the device list, -4 while a device open is in progress,
     * -3 on a path error, the former node's index in its parent after '..', and 0 otherwise.
     */
    public int browse(String childName){
        // At the device list the child name is a device name, which becomes both mCurrentRoot and
        // the start of mCurrentDir.
        if (this.mCurrentDir == null) {
            if (childName.equalsIgnoreCase(".")) {//刷新
                BuildRootList(mCurrentNode);
                return -5;
            }
            this.mCurrentRoot = childName;
            this.mCurrentDir = Strings.stripTrailingSlash(childName);
        } else
            try {
                // Percent-encodes the joined path, restores its slashes and spaces as %20 so URI
                // accepts it, then normalize resolves '.' and '..', e.g. DevA/Music/.. becomes
                // DevA/, and the trailing slash is then stripped.
                String encodeChildName = URLEncoder.encode(this.mCurrentDir + "/" + childName, "utf-8");
                encodeChildName = encodeChildName.replaceAll("%2F", "/").replaceAll("\\+", "%20");
                URI uri = new URI(encodeChildName).normalize();
                this.mCurrentDir = uri.getPath();
                this.mCurrentDir = URLDecoder.decode(this.mCurrentDir, "utf-8");
                this.mCurrentDir = Strings.stripTrailingSlash(this.mCurrentDir);
                // When the normalized path equals the parent of mCurrentRoot, the user has stepped
                // above the device, so both fields go back to null and the device list is shown.
                if(mCurrentDir.equals(getParentDir(this.mCurrentRoot))){
                    this.mCurrentDir = null;
                    this.mCurrentRoot = null;
                }
        } catch (URISyntaxException e) {
            Log.e(TAG, "URISyntaxException in browse()", e);
            return -3;
        } catch (UnsupportedEncodingException un) {
            Log.e(TAG, "UnsupportedEncodingException in browse()", un);
            return -3;
        } catch (NullPointerException pe) {
            Log.e(TAG, "NullPointerException in browse()", pe);
            return -3;
        }
        Log.d(TAG, "Browsing to " + this.mCurrentDir);
        int ret = 0;
        // '.' relists the current node in place.
        if (childName.equals(".")) {
            populateNode(mCurrentNode, this.mCurrentDir);
        } else if (childName.equals("..")) {
            // The index is returned so the caller can bring the row it came from back into view
            // after moving up.
            ret = mCurrentNode.parent.getChildPosition(mCurrentNode);
            this.mCurrentNode = mCurrentNode.parent;
            // Back at the device list: browse('.') rebuilds it from the helper, and -6 tells the
            // caller the level changed to the root.
            if (this.mCurrentDir == null) {
                browse(".");
                return -6;
            }
        } else {
            // getChildNode creates a plain node if none has this name.
            Node curNode = mCurrentNode.getChildNode(childName);
            int OpenStatus = curNode.OpenStatus;
            mCurrentNode = curNode;
            if(mCurrentNode.isDev)
            {
                // A device is reopened unless it is marked open, the helper has a name and it
                // matches mCurrentDir ignoring case; any previous disk is closed first.
                if(OpenStatus != UDISK_STATUS_OPEN_SUCCESS || USBStorage.Name == null || mCurrentDir == null || mCurrentDir.compareToIgnoreCase(USBStorage.Name) != 0)
                {
                    CloseDiskNode();
                    try {
                        // The callback runs synchronously at the end of OpenDiskNodeEx, so a fast
                        // success or failure fills the list at once; later results arrive through
                        // MSG_USB_OPEN_FINISH.
                        this.OpenDiskNodeEx(new OpenDiskEvent() { public void run(Object user, int nResult){
                            if(nResult == UDISK_STATUS_OPEN_SUCCESS || nResult == UDISK_STATUS_OPEN_FAIL)
                            {
                                browseCurrentNode(nResult);
                                notifyDataSetChanged();
                            }
                        }});
                        // Shows whatever status was reached, such as the opening placeholder, and
                        // returns -4 because the listing may still change.
                        browseCurrentNode(mCurrentNode.OpenStatus);
                        notifyDataSetChanged();
                        return -4;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Already open device or ordinary folder: browseCurrentNode either keeps the cached
            // children or lists them from the shell.
            browseCurrentNode(OpenStatus);
        }
        notifyDataSetChanged();
        // A -1 from getChildPosition is reported as 0.
        return ret != -1 ? ret : 0;
    }

    /**
     * Fills mCurrentNode according to an open status: a shell listing when open, otherwise a
     * single '..' row whose label names the state.
     */
    public void browseCurrentNode(int OpenStatus)
    {
        if(OpenStatus == UDISK_STATUS_OPEN_SUCCESS) {
            // Children are kept when at least one subfolder is cached, so revisiting a folder
            // reuses them; a folder holding only files is listed again each time.
            if (mCurrentNode.subfolderCount() < 1) {
                mCurrentNode.children.clear();
                String dir = mCurrentDir;
                if (dir != null) {
                    // Swaps the device name for the drive prefix, e.g. mCurrentRoot DevA, ROOT_DIR
                    // 1:/ and mCurrentDir DevA/Music give 1:/Music; replaceFirst reads
                    // mCurrentRoot as a regular expression.
                    dir = this.mCurrentDir.replaceFirst(Strings.stripTrailingSlash(this.mCurrentRoot), Strings.stripTrailingSlash(this.ROOT_DIR));
                }

                populateNode(mCurrentNode, dir);
            }
        }
        else if(OpenStatus == UDISK_STATUS_OPEN_WAIT)
        {
            mCurrentNode.children.clear();
            Node node = new Node("..", "返回上一层(正在打开...)");
            mCurrentNode.children.add(0,node);
        }
        else if(mCurrentNode.OpenStatus == UDISK_STATUS_OPEN_WAIT_AUTH)
        {
            mCurrentNode.children.clear();
            Node node = new Node("..", "返回上一层(正在进行身份验证...)");
            mCurrentNode.children.add(0,node);
        }
        else if(OpenStatus == UDISK_STATUS_OPEN_FAIL)
        {
            mCurrentNode.children.clear();
            Node node = new Node("..", String.format("返回上一层(打开失败%d)", mCurrentNode.OpenRet));
            mCurrentNode.children.add(0,node);
        }
        else if(mCurrentNode.OpenStatus == UDISK_STATUS_LOST_DEV)
        {
            mCurrentNode.children.clear();
            Node node = new Node("..", "返回上一层(设备无法链接)");
            mCurrentNode.children.add(0, node);
        }
        else
        {
            mCurrentNode.children.clear();
            if(mCurrentNode.OpenStatus == UDISK_STATUS_WAIT_PERMISSION)
            {
                Node node = new Node("..", "返回上一层(正在申请权限，请允许访问该USB设备...)");
                mCurrentNode.children.add(0, node);
            }
            else {
                Node node = new Node("..", "返回上一层(未获得权限...)");
                mCurrentNode.children.add(0,node);
            }
        }
    }

    /**
     * Expects a valid row index; there is no range check.
     */
    public boolean isChildFile(int position) {
        Node node = mCurrentNode.children.get(position);
        return node.isFile();
    }

    /**
     * Returns null only for positions past the end.
     */
    public String getFileName(int position) {
        if (position >= mCurrentNode.children.size())
            return null;
        Node node = mCurrentNode.children.get(position);
        return node.name;
    }
    /**
     * Maps a logical path to a shell path by swapping the first match of mCurrentRoot for the
     * drive prefix, then dropping a leading // and collapsing doubled slashes.
     */
    private String StripFilePath(String currentpath)
    {
        String pRootDir = currentpath.replaceFirst(Strings.stripTrailingSlash(mCurrentRoot), Strings.stripTrailingSlash(this.ROOT_DIR));
        if(pRootDir.startsWith("//"))
            pRootDir = pRootDir.replaceFirst("//","");
        pRootDir = pRootDir.replaceAll("//","/");
        return pRootDir;
    }
    /**
     * Shell path of the child at position, built from mCurrentDir and the child name, or null when
     * position is out of range.
     */
    public String getFileLocation(int position)
    {
        if (position < 0 || position >= mCurrentNode.children.size())
            return null;
        Node node = mCurrentNode.children.get(position);
        String name = node.name;
        String filePath = StripFilePath(this.mCurrentDir + "/" + name);
        return filePath;

    }

    public boolean isRoot(){
        return this.mCurrentDir == null;
    }

    /**
     * Expects to be below the device list, since it calls replaceFirst on mCurrentDir, which is
     * null at the root.
     */
    public String getCurrentDir(){
        return this.mCurrentDir.replaceFirst(Strings.stripTrailingSlash(this.mCurrentRoot), Strings.stripTrailingSlash(this.ROOT_DIR));
    }

    /**
     * Starts at index 1 because populateNode always puts '..' at index 0; returns the shell paths
     * of file rows in display order.
     */
    public ArrayList<String> getAllFileLocations(){
        ArrayList<String> filePaths = new ArrayList<String>();
        for(int i = 1; i<mCurrentNode.children.size();i++) {// 除去第一个 .. 目录标记
            Node node = mCurrentNode.children.get(i);
            if(node.isFile) {
                String filePath = getFileLocation(i);
                filePaths.add(filePath);
            }
        }
        return  filePaths;
    }

    /**
     * Replaces the rows with one '..' row that carries the node's OpenRet code, used by the
     * handler after a failed open.
     */
    public void refreshToOpenFail()
    {
        mCurrentNode.children.clear();
        Node node = new Node("..", String.format("返回上一层(打开失败%d)", mCurrentNode.OpenRet));
        mCurrentNode.children.add(0,node);
        notifyDataSetChanged();
    }

    /**
     * Drops the cached grandchildren and children, then lists again from the mapped shell path; at
     * the root dir stays null, so populateNode closes the disk and rebuilds the device list.
     */
    public void refresh(){
        for(Node n : mCurrentNode.children){
            n.children.clear();
        }
        mCurrentNode.children.clear();

        String dir = mCurrentDir;
        if (dir != null) {
            dir = this.mCurrentDir.replaceFirst(Strings.stripTrailingSlash(this.mCurrentRoot), Strings.stripTrailingSlash(this.ROOT_DIR));
        }

        populateNode(mCurrentNode, dir);
        notifyDataSetChanged();

    }

    /**
     * Resolves rootDir/.. the same way browse resolves paths, e.g. Dev/Sub gives Dev; if encoding
     * or URI parsing fails, the input is returned with its trailing slash stripped.
     */
    private String getParentDir(String rootDir) {

        try {
            String encodedDir = URLEncoder.encode(rootDir + "/..", "utf-8");
            encodedDir = encodedDir.replaceAll("%2F", "/").replaceAll("\\+", "%20");
            URI uri = new URI(encodedDir).normalize();
            String decodedDir = uri.getPath();
            decodedDir = URLDecoder.decode(decodedDir, "utf-8");
            rootDir = decodedDir;

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Strings.stripTrailingSlash(rootDir);
    }

    /* package */void setContextPopupMenuListener(ContextPopupMenuListener mCPPListener) {
        this.mContextPopupMenuListener = mCPPListener;
    }

    /**
     * Only onPopupMenu is called from this adapter, with the row's more button as anchor and the
     * row position.
     */
    public interface ContextPopupMenuListener {
        /* package */abstract void onPopupMenu(View anchor, int position);

        /* package */abstract int getContextPopupMenuPosition();

        /* package */abstract void setContextPopupMenuPosition(int position);
    }

    /**
     * Row views cached as a convertView tag by getView.
     */
    static class DirectoryViewHolder {
        View layout;
        TextView title;
        TextView text;
        ImageView icon;
        ImageView more;
    }

    /**
     * Tree node for a device, folder, file or placeholder row; children stay cached until cleared,
     * and compareTo orders siblings for display.
     */
    public class Node implements Comparable<Node> { // 排序（重写）
        /**
         * name is the key used for lookup and path building; visibleName, when set, replaces it in
         * the row title.
         */
        String name, visibleName;
        public ArrayList<Node> children;
        public Node parent;
        public Boolean isFile;
        /**
         * Defaults to OPEN_SUCCESS, so ordinary folders count as open; BuildRootList lowers it for
         * device nodes and OpenDiskNodeEx moves it through the open states.
         */
        public int OpenStatus;
        public int OpenRet;
        public Boolean isDev;
        /**
         * Status suffix appended to the title by getVisibleName, set during opening.
         */
        public String sTips;

        public Node(String name) {
            this(name, null);
        }

        public Node(String name, String visibleName) {
            this.name = name;
            this.visibleName = visibleName;
            children = new ArrayList<Node>();//储存当前节点的子节点
            isFile = false;
            isDev = false;
            parent = null;
            OpenStatus = UDISK_STATUS_OPEN_SUCCESS;
            OpenRet = 0;
        }

        public void addChildNode(Node node) {//添加子节点进当前节点，并存储其父节点
            node.parent = this;
            children.add(node);
        }

        /**
         * Returns the first child with an equal name, otherwise appends a new plain node with this
         * node as parent, so a name missing from the listing still yields a node.
         */
        public Node getChildNode(String name) {//获得子节点，不存在则新建
            for (Node n : children) {
                if (n.name.equals(name)) {
                    return n;
                }
            }
            //children中没有，新建后返回
            Node newNode = new Node(name);
            addChildNode(newNode);
            return newNode;
        }

        public Boolean isFile() {
            return isFile;
        }

        public void setIsFile() {
            isFile = true;
        }

        /**
         * Name comparison uses Strings.nullEquals, as ensureExists does.
         */
        public Boolean existsChild(String name) {
            for (Node n : children) {
                if (Strings.nullEquals(n.name, name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Position of this exact child (Node keeps Object.equals), or -1 when child is null or not
         * found.
         */
        public int getChildPosition(Node child) {//获得当前child位置
            if (child == null) {
                return -1;
            }
            ListIterator<Node> iter = children.listIterator();
            while (iter.hasNext()) {
                if (child.equals(iter.next())) {
                    return iter.previousIndex();
                }
            }
            return -1;
        }

        /**
         * Returns a child with this name or appends a new one; unlike getChildNode it adds to
         * children directly and leaves the new node's parent unset.
         */
        public Node ensureExists(String name) {
            for (Node n : children) {
                if (Strings.nullEquals(n.name, name)) {
                    return n;
                }
            }
            Node node = new Node(name);
            children.add(node);
            return node;
        }

        /**
         * Counts folder and device children, leaving out the '..' and '.' rows.
         */
        public int subfolderCount() {
            int i = 0;
            for (Node n : children) {
                if (!n.isFile() && !n.name.equals("..") && !n.name.equals(".")) {
                    ++i;
                }
            }
            return i;
        }

        public int subfilesCount() {
            int i = 0;
            for (Node n : children) {
                if (n.isFile()) {
                    ++i;
                }
            }
            return i;
        }

        /**
         * e.g. visibleName null, name Music and sTips (x) give Music(x).
         */
        public String getVisibleName() {
            String ret = (visibleName != null) ? visibleName : name;
            return sTips != null ? ret + sTips : ret;
        }

        @Override
        public int compareTo(Node another) {
            // Folders before files
            if (this.isFile && !another.isFile)
                return 1;
            if (!this.isFile && another.isFile)
                return -1;
            return String.CASE_INSENSITIVE_ORDER.compare(this.name, another.name);
        }
    }

    /**
     * Open states: BuildRootList starts at NO_PERMISSION, OpenDiskNodeEx moves through
     * WAIT_PERMISSION or LOST_DEV, then WAIT_AUTH and OPEN_WAIT, and the handler settles on
     * OPEN_SUCCESS or OPEN_FAIL.
     */
    public static final int UDISK_STATUS_WAIT_PERMISSION = -1; // 正在申请权限
    public static final int UDISK_STATUS_NO_PERMISSION = 0; // 未获得权限
    public static final int UDISK_STATUS_OPEN_FAIL = 1; // 打开失败
    public static final int UDISK_STATUS_OPEN_SUCCESS = 2; // 设备正常打开
    public static final int UDISK_STATUS_OPEN_WAIT = 3; // 正在打开
    public static final int UDISK_STATUS_OPEN_WAIT_AUTH = 4; // 等待身份验证
    public static final int UDISK_STATUS_LOST_DEV = -2; // 设备无法连接
    /**
     * Password tried first by SFOpenDiskThread; the handler replaces it with the text the user
     * enters after result 1105 or 1106.
     */
    private String FDiskPassword = "YOUR_DISK_PASSWORD";   // 磁盘密码
    /**
     * Set by SFOpenDiskThread from the user's New, Export, Import and Delete policies, each true
     * only when the policy trims to 1, and all cleared by CloseDiskNode.
     */
    public boolean bCanNewDir = false;          // 是否有新建目录权限
    public boolean bCanExport = false;          // 是否有发布文件权限
    public boolean bCanImport = false;          // 是否有下载文件权限
    public boolean bCanDelete = false;          // 是否有删除权限
    /**
     * Debug log shared by the open thread and the handler; access goes through DbgPrint or a block
     * synchronized on it.
     */
    private StringList sDbgLog = new StringList();      // 调试日志

    /**
     * 上锁打开设备，在OpenDiskNodeEx中启动打开线程
     */
    private class SFOpenDiskThread extends Thread{
        /**
         * Login result read by OpenDiskNodeEx after joining: 0 on success, -1001 when the phone is
         * not bound, otherwise the shell's code.
         */
        public int nRet = -1;
        String sDiskName;
        String sPassword;
        boolean bUseHelper;
        /**
         * Runs under its own monitor and then the shell monitor: logs in, checks the binding list,
         * reads permission policies, then reports through mEventHandler.
         */
        public void run(){
            synchronized (SFOpenDiskThread.this) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (mLibFSShell) {
                    String sUser;
                    boolean bIsBindPC = true;
                    // Login order: the stored password as user Android, then Administrator, then a
                    // built-in password as both users, and last SFOpenDisk3 without a user name;
                    // sUser keeps the last name tried for the policy lookups.
                    mLibFSShell.SFDiskSetDriverMode(FDriverMode);
                    if (bUseHelper)
                        mLibFSShell.SFSetUSBHelper(USBStorage);
                    sUser = "Android";
                    nRet = mLibFSShell.SFOpenDisk4(sDiskName, sUser, sPassword);
                    if (nRet != 0) {//重新尝试Administrator
                        sUser = "Administrator";
                        nRet = mLibFSShell.SFOpenDisk4(sDiskName, sUser, sPassword);
                    }
                    if (nRet != 0) {//用默认密码重新尝试
                        {
                            String v_sPassword="123456";
                            sUser = "Android";
                            nRet = mLibFSShell.SFOpenDisk4(sDiskName, sUser, v_sPassword);
                            if (nRet != 0) {
                                sUser = "Administrator";
                                nRet = mLibFSShell.SFOpenDisk4(sDiskName, sUser, v_sPassword);
                            }
                            if (nRet != 0) {
                                sUser = "Administrator";
                                v_sPassword="YOUR_FALLBACK_DISK_PASSWORD";
                                nRet = mLibFSShell.SFOpenDisk3(sDiskName, v_sPassword);
                            }
                        }
                    }
                    DbgPrint("");
                    DbgPrint("SFOpenDiskThread sUser = " + sUser);
                    // Binding check: a nonzero MaxBindPCCount policy means the hex-encoded
                    // BindPCList, entries separated by ';', must contain this phone; an empty or
                    // non-numeric policy counts as 0 and skips the check.
                    if (nRet == 0) {//auth is ok
                        String policy = mLibFSShell.SFUserGetPolicy(sDiskName, sUser, "MaxBindPCCount");
                        Log.d(TAG, "MaxBindPCCount is " + policy);
                        DbgPrint("SFOpenDiskThread MaxBindPCCount is " + policy);
                        int MaxBindPCCount = 0;
                        if (policy != null && policy.length() > 0)
                            try {
                                //cast string to int
                                MaxBindPCCount = Integer.parseInt(policy);
                            } catch (NumberFormatException e) {
                                MaxBindPCCount = 0;
                            }
                        if (MaxBindPCCount != 0) {//check bind pc list
                            String sBindList = mLibFSShell.SFUserGetProp(sDiskName, sUser, "BindPCList");
                            sBindList = StrUtils.HexToStr(sBindList);

                            sBindList = sBindList.replace(";", System.getProperty("line.separator"));
                            Log.d(TAG, "BindPCList is " + sBindList);
                            DbgPrint("BindPCList is " + sBindList);
                            StringList sl = new StringList();
                            sl.CaseSensitive = false;
                            sl.setTextStr(sBindList);
                            String[] macs = getMachineInfo();
                            bIsBindPC = false;
                            boolean bIsFind = false;
                            // getMachineInfo returns MAC, CPU serial and device id in that order;
                            // device id is tried first, then MAC, then CPU serial.
                            String sMAC = macs[0];
                            String sCPUID = macs[1];
                            String sDevID = macs[2];
                            if (sDevID != "")
                                if (isIncludeIdentInList(sDevID, sl)) {
                                    DbgPrint("SFOpenDiskThread sDevID is " + sDevID);
                                    bIsFind = true;
                                }
                            if (!bIsFind && sMAC != "")
                                if (isIncludeIdentInList(sMAC, sl)) {
                                    DbgPrint("SFOpenDiskThread sMAC is " + sMAC);
                                    bIsFind = true;
                                }
                            if (!bIsFind && sCPUID != "")
                                if (isIncludeIdentInList(sCPUID, sl)) {
                                    DbgPrint("SFOpenDiskThread sCPUID is " + sCPUID);
                                    bIsFind = true;
                                }
                            if (bIsFind)
                                bIsBindPC = true;
                            else if (MaxBindPCCount > 0 && (sCPUID != "" || sMAC != "" || sDevID != "")) {
                                if(MaxBindPCCount > sl.getCount())
                                {
                                    // New entry is cpu,mac,dev, matching the comma-separated
                                    // fields isIncludeIdentInList searches; the list is joined
                                    // with ';' again and hex-encoded before being written back.
                                    String sIdentify = sCPUID + "," + sMAC + "," + sDevID;
                                    sl.Add(sIdentify);
                                    sBindList = sl.getTextStr();
                                    sBindList = sBindList.replace(System.getProperty("line.separator"), ";");
                                    sBindList = StrUtils.StrToHex(sBindList);
                                    mLibFSShell.SFUserSetProp(sDiskName, sUser, "BindPCList", sBindList);
                                    bIsBindPC = true;
                                    DbgPrint("SFOpenDiskThread auto bound true");

                                    // e.g. limit 5 with 2 entries becomes 3 after adding, leaving
                                    // 2, which is within 3, so the handler shows how many slots
                                    // remain.
                                    int nBindLeft = MaxBindPCCount - sl.getCount();
                                    if(nBindLeft <= 3)
                                        PostMessage(MSG_CAN_BOUND_COUNT,nBindLeft);
                                }
                            }
                        }
                        DbgPrint("SFOpenDiskThread bIsBindPC=" + bIsBindPC);
                        // An unbound phone turns a successful login into -1001, so the permission
                        // flags below stay false and the handler closes the disk.
                        if(!bIsBindPC)
                        {
                            PostMessage(MSG_NOT_BOUND_PHONE);
                            nRet = -1001;
                        }
                    }

                    bCanNewDir = false;
                    bCanDelete = false;
                    bCanExport = false;
                    if (nRet == 0) {//auth is ok
                        String sAttr = mLibFSShell.SFUserGetPolicy(sDiskName, sUser, "New");
                        if (sAttr == null)
                            sAttr = "";
                        bCanNewDir = sAttr.trim().equals("1") ? true : false;
                    }

                    if (nRet == 0) {//auth is ok
                        String sAttr = mLibFSShell.SFUserGetPolicy(sDiskName, sUser, "Export");
                        if (sAttr == null)
                            sAttr = "";
                        bCanExport = sAttr.trim().equals("1") ? true : false;
                    }
                    bCanImport = false;
                    if (nRet == 0) {//auth is ok
                        String sAttr = mLibFSShell.SFUserGetPolicy(sDiskName, sUser, "Import");
                        if (sAttr == null)
                            sAttr = "";
                        bCanImport = sAttr.trim().equals("1") ? true : false;
                    }

                    if (nRet == 0) {//auth is ok
                        String sAttr = mLibFSShell.SFUserGetPolicy(sDiskName, sUser, "Delete");
                        if (sAttr == null)
                            sAttr = "";
                        bCanDelete = sAttr.trim().equals("1") ? true : false;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The finish message is sent by a Runnable queued on mEventHandler, carrying nRet
                // in arg1 for the handler's MSG_USB_OPEN_FINISH case.
                mEventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message m = mEventHandler.obtainMessage(MSG_USB_OPEN_FINISH, null);
                        m.arg1 = nRet;
                        mEventHandler.sendMessage(m);
                    }
                });

                // Sent straight away with arg1 0 so the wait dialog is dismissed.
                Message m = mEventHandler.obtainMessage(MSG_USB_OPEN_DLG_UI, null);
                m.arg1 = 0;
                mEventHandler.sendMessage(m);
            } // synchronized
        }
    }

    // 打开等待对话框的显示与刷新线程
    private class SFOpenDiskDlgThread extends Thread{
        /**
         * Sends the show request, polls every 100 ms until the dialog is showing, then once a
         * second sends the next dot count until the dialog is dismissed.
         */
        public void run(){
            synchronized (SFOpenDiskDlgThread.this) {
                Message m = mEventHandler.obtainMessage(MSG_USB_OPEN_DLG_UI, null);
                m.arg1 = -1;
                mEventHandler.sendMessage(m);

                int i = 0;
                while(!mUDiskOpenWaitDlg.isShowing())
                {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while(mUDiskOpenWaitDlg.isShowing())
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m = mEventHandler.obtainMessage(MSG_USB_OPEN_DLG_UI, null);
                    ++i;
                    // i counts ticks, so arg1 runs 2, 3, 1, 2 and so on, e.g. tick 3 gives 3 % 3 =
                    // 0 and one dot.
                    if(i%3 == 0)
                        m.arg1 = 1;
                    else if(i%3 == 1)
                        m.arg1 = 2;
                    else if(i%3 == 2)
                        m.arg1 = 3;
                    mEventHandler.sendMessage(m);
                }
            }
        }
    }

    /**
     * 回调函数
     */
    public static abstract class OpenDiskEvent implements Runnable {  //abstract抽象类
        /**
         * user is handed back to run unchanged; nResult is written by OpenDiskNodeEx before it
         * calls run.
         */
        private final Object user;
        private int nResult;

        public OpenDiskEvent() {//无参数构造函数
            user = null;
        }

        public OpenDiskEvent(Object v) {//有参构造函数
            user = v;
        }

        /**
         * Runnable entry point forwarding to the abstract two-argument run.
         */
        public void run() { //实现Runnable
            run(user, nResult);
        }

        public abstract void run(Object user, int nResult);
    }

    /**
     * Created by the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the adapter; worker threads reach the UI only through its messages.
     */
    private Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Copies the log text under the lock, then shows it outside the lock.
                case MSG_DEBUG_SHOW:
                    String s = "";
                    synchronized (sDbgLog) {
                        s = sDbgLog.getTextStr();
                    }
                    MessageBox(s,"调试日志");
                    break;
                // Permission result for the device being viewed: arg1 1 reopens it and refreshes
                // once the open settles; any other value shows a no-access row.
                case USBStorageHelper.MSG_USB_PERMISSION: // USB权限申请结果
                    if (mCurrentNode != null && mCurrentNode.isDev && msg.arg1 == 1)
                    {
                        try {
                            // 重新打开设备
                            OpenDiskNodeEx(new OpenDiskEvent() {
                                public void run(Object user, int nResult) {
                                    if (nResult == UDISK_STATUS_OPEN_SUCCESS || nResult == UDISK_STATUS_OPEN_FAIL) {
                                        refresh();
                                    }
                                }
                            });
                            browseCurrentNode(mCurrentNode.OpenStatus);
                            notifyDataSetChanged();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (mCurrentNode != null && mCurrentNode.isDev){
                        mCurrentNode.children.clear();
                        Node node = new Node("..", String.format("返回上一层(没有权限访问)"));
                        mCurrentNode.children.add(0, node);
                        notifyDataSetChanged();
                    }
                    break;
                // Open result, acted on only while the current node is still OPEN_WAIT, so the
                // second finish message for one open, or a result for a node the user has left, is
                // ignored.
                case MSG_USB_OPEN_FINISH:   // 打开设备线程结束
                    int nRet = msg.arg1;
                    if (mCurrentNode.OpenStatus == UDISK_STATUS_OPEN_WAIT) {
                        if (nRet == 0) {
                            mCurrentNode.sTips = "(已获取权限，正常打开)";
                            mCurrentNode.OpenStatus = UDISK_STATUS_OPEN_SUCCESS;
                            refresh();
                        } else {
                            // -1001 means the phone is not bound, so the disk is closed at once.
                            if (nRet == -1001) {
                                mCurrentNode.sTips = String.format("(已获取权限，打开失败，非绑定手机)",nRet);
                                CloseDiskNode();
                            } else {
                                mCurrentNode.sTips = String.format("(已获取权限，打开失败%d)", nRet);
                            }
                            mCurrentNode.OpenStatus = UDISK_STATUS_OPEN_FAIL;
                            refreshToOpenFail();
                            // For result 1105 or 1106 the user is asked for a password; if the
                            // user confirms, it replaces FDiskPassword and the open is run again.
                            if (nRet == 1105 || nRet == 1106) {
                                new InputBoxDialog().Show(FContext, "请输入密码", "密码验证", "123456", new InputBoxDialog.InputBoxDialogEvent(this) {
                                    @Override
                                    public void run(Object user, String strResult, boolean bIsCancel) {
                                        if (!bIsCancel) {
                                            FDiskPassword = strResult;
                                            try {
                                                OpenDiskNodeEx(new OpenDiskEvent() {
                                                    public void run(Object user, int nResult) {
                                                        if (nResult == UDISK_STATUS_OPEN_SUCCESS) {
                                                            refresh();
                                                        }
                                                    }
                                                });
                                                browseCurrentNode(mCurrentNode.OpenStatus);
                                                notifyDataSetChanged();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;
                // arg1 -1 shows the dialog, and 0 or an ended open dismisses it; 1 to 3 only
                // change the message of a dialog already showing.
                case MSG_USB_OPEN_DLG_UI:
                    if(msg.arg1==-1) {
                        if (!mUDiskOpenWaitDlg.isShowing())
                            mUDiskOpenWaitDlg.show();
                    } else if(msg.arg1==0 || mCurrentNode.OpenStatus != UDISK_STATUS_OPEN_WAIT){
                        // 打开已结束时也关闭: 关闭消息若先于显示消息处理, 由下一次刷新补上
                        if (mUDiskOpenWaitDlg.isShowing())
                            mUDiskOpenWaitDlg.dismiss();
                    } else if(msg.arg1==1){
                        if (mUDiskOpenWaitDlg.isShowing())
                            mUDiskOpenWaitDlg.setMessage("正在打开，请稍候（可能需要等待几分钟）.");
                    } else if(msg.arg1==2){
                        if (mUDiskOpenWaitDlg.isShowing())
                            mUDiskOpenWaitDlg.setMessage("正在打开，请稍候（可能需要等待几分钟）..");
                    } else if(msg.arg1==3){
                        if (mUDiskOpenWaitDlg.isShowing())
                            mUDiskOpenWaitDlg.setMessage("正在打开，请稍候（可能需要等待几分钟）...");
                    }
                    break;
                case MSG_CAN_BOUND_COUNT: // 首次在当前手机与U盘进行绑定
                    MessageBox("首次在本机运行绑定成功, 剩余绑定手机数量: "+ msg.arg1 ,"提示");
                    break;
                case MSG_NOT_BOUND_PHONE: // 试图在未绑定手机上打开U盘
                    MessageBox("抱歉，无法在非绑定手机上打开设备！","提示");
                    break;
                default:
                    break;
            }
        }
    };

    public void CloseDiskNode()
    {
        CloseDiskNode(false);
    }

    /**
     * Clears all four permission flags and closes the shell disk under the shell lock, then closes
     * the USB helper, passing bAlwaysCall on.
     */
    public void CloseDiskNode(boolean bAlwaysCall)
    {
        if(mLibFSShell != null)
        {
            synchronized (mLibFSShell)
            {
                bCanNewDir = false;
                bCanExport = false;
                bCanImport = false;
                bCanDelete = false;
                mLibFSShell.SFCloseDisk();
            }
        }
        if(USBStorage != null)
            USBStorage.Close(bAlwaysCall, false);
    }

    /**
     * Opens the device in mCurrentNode, blocking the caller for up to about a second, sets the
     * node's OpenStatus, sTips and OpenRet, and finally calls e.run with e.nResult. Non-device
     * nodes go straight to e.run with nResult 1.
     */
    public void OpenDiskNodeEx(final OpenDiskEvent e) throws InterruptedException {
        int nResult = 1;
        e.nResult = nResult;
        if (mCurrentNode.isDev) {
            try {
                mCurrentNode.OpenStatus = UDISK_STATUS_WAIT_PERMISSION;
                // Another device held by the helper is closed before this one is opened; a device
                // already open in the helper skips straight to login.
                if (!USBStorage.HasOpen(mCurrentNode.name)) {
                    if (USBStorage.HasOpen("")) {
                        USBStorage.Close(false, false);
                    }
                    if (!USBStorage.Open(mCurrentNode.name, false)) { // 没有打开
                        // A device found without permission waits for the handler's
                        // MSG_USB_PERMISSION case; anything else is reported as a lost device.
                        if (USBStorage.FoundDev && !USBStorage.FGrantedPermission) { // 找到设备但没有获取权限
                            nResult = UDISK_STATUS_WAIT_PERMISSION;
                            mCurrentNode.OpenStatus = UDISK_STATUS_WAIT_PERMISSION;
                            mCurrentNode.sTips = "(正在申请权限，请允许访问该USB设备...)";
                        } else { // 无法链接
                            nResult = UDISK_STATUS_LOST_DEV;
                            mCurrentNode.OpenStatus = UDISK_STATUS_LOST_DEV;
                            mCurrentNode.sTips = "(设备无法链接)";
                        }
                    }

                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            e.nResult = nResult;
            // A positive nResult means the USB handle is ready, because the failure branches set
            // negative statuses.
            if (nResult > 0) {
                mCurrentNode.OpenStatus = UDISK_STATUS_OPEN_WAIT_AUTH;
                mCurrentNode.sTips = "(已获取权限)";
                String sPassword = FDiskPassword;//盘认证密码
                // Descriptor the shell opens: the device name, then key=value fields from the
                // helper, e.g. busnum, devaddr, fd, vid and pid, each ended by ';'.
                String sDiskName = mCurrentNode.name //设备描述串
                        + "="
                        + Integer
                        .toString(USBStorage.FileHandle) + ";busnum="
                        + USBStorage.BusNum + ";devaddr="
                        + USBStorage.DevAddr + ";fd="
                        + Integer.toString(USBStorage.FileHandle) + ";type="
                        + Integer.toString(USBStorage.n_type) + ";speed="
                        + Integer.toString(USBStorage.n_speed) + ";ifaces="
                        + Integer.toString(USBStorage.nb_ifaces) + ";vid="
                        + Integer.toString(USBStorage.wVid) + ";pid="
                        + Integer.toString(USBStorage.wPid) + ";ep_in="
                        + Integer.toString(USBStorage.endpoint_in) + ";ep_out="
                        + Integer.toString(USBStorage.endpoint_out) + ";";

                SFOpenDiskThread job = new SFOpenDiskThread();
                job.nRet = -1;
                job.sDiskName = sDiskName;
                job.sPassword = sPassword;
                job.bUseHelper = false;
                job.start();
                // Joins at most twice for 500 ms each, so a login longer than about a second
                // continues in the background.
                int i = 0;
                while (job.isAlive()) {
                    try {
                        job.join(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    ++i;
                    if (i >= 2)
                        break;
                }
                // Still running: marks the node OPEN_WAIT, sets up the non-cancelable spinner
                // dialog and starts the thread that shows and animates it; the result arrives as
                // MSG_USB_OPEN_FINISH.
                if (job.isAlive()) {//1s后仍未完成
                    mCurrentNode.sTips = "(已获取权限，正在打开...)";
                    e.nResult = UDISK_STATUS_OPEN_WAIT;
                    mCurrentNode.OpenStatus = UDISK_STATUS_OPEN_WAIT;
                    mUDiskOpenWaitDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 转动
                    mUDiskOpenWaitDlg.setTitle("FSUDisk FSMediaPlayer");
                    mUDiskOpenWaitDlg.setMessage("正在打开，请稍候...");
                    mUDiskOpenWaitDlg.setIndeterminate(true);
                    mUDiskOpenWaitDlg.setCancelable(false);
                    SFOpenDiskDlgThread jobdlg = new SFOpenDiskDlgThread();
                    jobdlg.start();

                } else {
                    nResult = job.nRet;
                    mCurrentNode.OpenRet = job.nRet;
                    if (nResult == 0) {
                        mCurrentNode.sTips = "(已获取权限，正常打开)";
                        e.nResult = UDISK_STATUS_OPEN_SUCCESS;
                        mCurrentNode.OpenStatus = UDISK_STATUS_OPEN_SUCCESS;
                    } else {
                        // A fast failure also goes through the handler's MSG_USB_OPEN_FINISH case
                        // so its failure display and password prompt run; status OPEN_WAIT lets
                        // that case act once.
                        mCurrentNode.sTips = String.format("(已获取权限，打开失败%d，请稍候)", nResult);
                        mCurrentNode.OpenStatus = UDISK_STATUS_OPEN_WAIT;
                        final int nOpenRet = nResult;
                        mEventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                Message m = mEventHandler.obtainMessage(MSG_USB_OPEN_FINISH, null);
                                m.arg1 = nOpenRet;
                                mEventHandler.sendMessage(m);
                            }
                        });
                    }
                }

            }
            // Runs the callback in the caller's thread with the nResult set above.
            e.run();
        }
        else
            e.run();
    }

    /**
     * Returns MAC, CPU serial and device id, each empty when unavailable; if an exception occurs,
     * fields not yet read stay empty.
     */
    private String[] getMachineInfo()
    {
        String sMAC = "";
        String sCPUID = "";
        String sDevID = "";
        try {
            sMAC = NetWorkUtils.getMac(FContext);
            if (sMAC == null)
                sMAC = "";
            // Placeholder values listed in these checks are treated as missing identifiers.
            if (sMAC.equalsIgnoreCase("00:00:00:00:00:00"))
                sMAC = "";
            sCPUID = CpuUtils.getCPUSerial();
            if (sCPUID == null)
                sCPUID = "";
            if (sCPUID.equalsIgnoreCase("0000000000000000"))
                sCPUID = "";
            sDevID = GuidUtils.getGUID(FContext);
            if (sDevID == null)
                sDevID = "";
            if (sDevID.equalsIgnoreCase("[No Permission]"))
                sDevID = "";
            Log.d(TAG, "sMAC=" + sMAC + ", sCPUID=" + sCPUID + ", sDevID=" + sDevID);
            // Without a system device id, a stored DevID setting is used; if none is stored, a new
            // one is generated and stored.
            if (sDevID.equalsIgnoreCase("")) {
                sDevID = SettingsUtils.mGlobals.GetSettingValue("DevID");
                if (sDevID == null || sDevID.equalsIgnoreCase("")) {
                    Random rand = new Random(System.currentTimeMillis());
                    // Generated id is AUTO_ followed by the current time in milliseconds and a
                    // random non-negative int; it is kept only if storing it succeeds and reading
                    // it back returns the same text.
                    sDevID = "AUTO_" + System.currentTimeMillis() + rand.nextInt(Integer.MAX_VALUE);
                    if (!SettingsUtils.GlobalSettings.SetSettingValue("DevID", sDevID)) {
                        DbgPrint("SetSettingValue FAIL");
                        sDevID = "";
                    } else if (!sDevID.equalsIgnoreCase(SettingsUtils.mGlobals.GetSettingValue("DevID"))) {
                        DbgPrint("GetSettingValue FAIL");
                        sDevID = "";
                    }
                }
            }
            DbgPrint("MachineInfo is sMAC=" + sMAC + ", sCPUID=" + sCPUID + ", sDevID=" + sDevID);
        }catch (Exception e)
        {
            DbgPrint("EXCEPT MachineInfo is sMAC=" + sMAC + ", sCPUID=" + sCPUID + ", sDevID=" + sDevID);
            e.printStackTrace();
        }
        return new String[]{ sMAC, sCPUID ,sDevID};
    }

    /**
     * True when any list entry contains sIdent as a comma-ended field, ignoring case; an empty
     * sIdent or an exception yields false.
     */
    private boolean isIncludeIdentInList(String sIdent, StringList sl)
    {
        try {
            if (sIdent.length() > 0) {
                sIdent = sIdent.toUpperCase(Locale.ENGLISH);
                for (int i = 0; i < sl.getCount(); ++i) {
                    // Appending a comma lets the last field match too, e.g. entry CPU1,AA:BB,DEV9
                    // becomes CPU1,AA:BB,DEV9, which contains DEV9, as searched.
                    String s = (sl.Get(i) + ",").toUpperCase(Locale.ENGLISH); // 最后一项后面没有逗号
                    if (s.contains(sIdent + ","))
                        return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Filter applied to each file path in populateNode; it returns true for every path, so every
     * file is listed.
     */
    public static boolean acceptedPath(String strPath){//过滤自定义文件
        return true;
    }
}
