package lornedor.common.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

/**
 * A dialog that browses the local file system. The list starts with a "/" row (to the root) and
 * a ".." row (one folder up), then the folders, then (unless mOnlyDir) the files whose names
 * match the suffix filter. The images map gives the icons: "/" and ".." for those rows, "." for
 * folders, a file's suffix (e.g. "mp3") or "" for files. Tapping a folder opens it; tapping a
 * file picks it. With mOnlyDir the "确定" button picks the folder shown. A pick closes the dialog
 * and calls OnConfirmBtnClick(path, request id, picked name).
 */
public abstract class BrowserFileDialog {
	
	protected boolean mOnlyDir = false;
	protected FileDialogCallback mCallback;
	
	private Context mContext;
	private String mReq;
	private String mCurDir;
	private String[] mSuffixes;
	private Map<String, Integer> mImages;
	private Dialog mDialog;
	private ListView mListView;
	private TextView mPathView;
	private final List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	
	/** Called by createDialog before anything is listed; sets mOnlyDir. */
	public void OnInitParams() {
	}
	
	public abstract void OnConfirmBtnClick(String path, String req, String tag);
	
	/**
	 * suffix is a ";"-separated list such as ".mp3;.wav;"; ".*" or "*" (or an empty list) lets
	 * every file through.
	 */
	public Dialog createDialog(int id, Context context, String title, String path,
			FileDialogCallback callback, String suffix, Map<String, Integer> images) {
		mContext = context;
		mReq = String.valueOf(id);
		mCallback = callback;
		mImages = images != null ? images : new HashMap<String, Integer>();
		mSuffixes = suffix != null ? suffix.toLowerCase(Locale.ENGLISH).split(";") : new String[0];
		OnInitParams();
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPathView = new TextView(context);
		mPathView.setPadding(16, 8, 16, 8);
		layout.addView(mPathView);
		mListView = new ListView(context);
		layout.addView(mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				Map<String, Object> item = mItems.get(position);
				String itemPath = (String) item.get("path");
				if (new File(itemPath).isDirectory()) {
					Refresh(itemPath);
				} else {
					mDialog.dismiss();
					OnConfirmBtnClick(itemPath, mReq, (String) item.get("name"));
				}
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(layout)
			.setNegativeButton(android.R.string.cancel, null);
		if (mOnlyDir) {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OnConfirmBtnClick(mCurDir, mReq, ".");
				}
			});
		}
		mDialog = builder.create();
		Refresh(path != null && new File(path).isDirectory() ? path : "/");
		return mDialog;
	}
	
	private void Refresh(String dir) {
		File cur = new File(dir);
		mCurDir = cur.getAbsolutePath();
		mPathView.setText(mCurDir);
		mItems.clear();
		AddItem("/", "/", GetImage("/"));
		String parent = cur.getParent();
		AddItem("..", parent != null ? parent : mCurDir, GetImage(".."));
		
		File[] files = cur.listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory())
					return f1.isDirectory() ? -1 : 1;
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				AddItem(name, f.getAbsolutePath(), GetImage("."));
			} else if (!mOnlyDir && IsAccepted(name)) {
				int p = name.lastIndexOf('.');
				String ext = p >= 0 ? name.substring(p + 1).toLowerCase(Locale.ENGLISH) : "";
				Integer img = mImages.containsKey(ext) ? mImages.get(ext) : GetImage("");
				AddItem(name, f.getAbsolutePath(), img);
			}
		}
		mListView.setAdapter(new SimpleAdapter(mContext, mItems, android.R.layout.activity_list_item,
				new String[] { "icon", "name" }, new int[] { android.R.id.icon, android.R.id.text1 }));
	}
	
	private void AddItem(String name, String path, Integer icon) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("name", name);
		item.put("path", path);
		item.put("icon", icon);
		mItems.add(item);
	}
	
	private Integer GetImage(String key) {
		Integer img = mImages.get(key);
		return img != null ? img : Integer.valueOf(0);
	}
	
	private boolean IsAccepted(String name) {
		boolean hasFilter = false;
		String lower = name.toLowerCase(Locale.ENGLISH);
		for (String s : mSuffixes) {
			if (s.length() == 0)
				continue;
			hasFilter = true;
			if (s.equals(".*") || s.equals("*") || lower.endsWith(s))
				return true;
		}
		return !hasFilter;
	}
}
