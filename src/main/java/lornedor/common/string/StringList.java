package lornedor.common.string;

import java.util.ArrayList;

/**
 * A list of text lines, most of them "name=value" pairs. Names are matched with or without
 * regard to case as CaseSensitive says. getTextStr joins the lines with the platform line
 * separator and adds none after the last line; setTextStr splits on "\r\n", "\n" or "\r" and
 * ignores one line break at the end of the text, so "" gives an empty list.
 */
public class StringList {
	
	public boolean CaseSensitive = true;
	
	private final ArrayList<String> mLines = new ArrayList<String>();
	
	public int Add(String s) {
		mLines.add(s);
		return mLines.size() - 1;
	}
	
	public String Get(int index) {
		return mLines.get(index);
	}
	
	public int getCount() {
		return mLines.size();
	}
	
	public void Clear() {
		mLines.clear();
	}
	
	public int IndexOf(String s) {
		for (int i = 0; i < mLines.size(); ++i) {
			if (SameText(mLines.get(i), s))
				return i;
		}
		return -1;
	}
	
	/**
	 * The part before the first '='; "" for a line without one.
	 */
	public String GetName(int index) {
		String s = mLines.get(index);
		int p = s.indexOf('=');
		return p >= 0 ? s.substring(0, p) : "";
	}
	
	/**
	 * The part after the first '='; "" for a line without one.
	 */
	public String GetValue(int index) {
		String s = mLines.get(index);
		int p = s.indexOf('=');
		return p >= 0 ? s.substring(p + 1) : "";
	}
	
	/**
	 * The value of the first line named name; "" when there is none.
	 */
	public String GetValue(String name) {
		int i = IndexOfName(name);
		return i >= 0 ? GetValue(i) : "";
	}
	
	/**
	 * Replaces the value of the first line named name, or adds "name=value" at the end.
	 */
	public void SetValue(String name, String value) {
		int i = IndexOfName(name);
		if (i >= 0)
			mLines.set(i, GetName(i) + "=" + value);
		else
			Add(name + "=" + value);
	}
	
	public String getTextStr() {
		String sep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mLines.size(); ++i) {
			if (i > 0)
				sb.append(sep);
			sb.append(mLines.get(i));
		}
		return sb.toString();
	}
	
	public void setTextStr(String text) {
		mLines.clear();
		if (text == null || text.length() == 0)
			return;
		String[] lines = text.split("\r\n|\n|\r", -1);
		int c = lines.length;
		if (lines[c - 1].length() == 0)
			--c;
		for (int i = 0; i < c; ++i)
			mLines.add(lines[i]);
	}
	
	private int IndexOfName(String name) {
		for (int i = 0; i < mLines.size(); ++i) {
			if (mLines.get(i).indexOf('=') >= 0 && SameText(GetName(i), name))
				return i;
		}
		return -1;
	}
	
	private boolean SameText(String a, String b) {
		if (a == null || b == null)
			return a == b;
		return CaseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
	}
}
