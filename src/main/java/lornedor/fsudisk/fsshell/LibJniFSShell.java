/*
 * Wraps a native file-disk library for Java callers. Loading the class loads the library, and one
 * shared instance is handed out through a lock-guarded singleton. The Java helpers adapt the
 * native calls: they split file lists, pack and unpack fixed-size little-endian LUN records, clamp
 * time indexes, and pick single values out of the arrays the natives fill. The int descriptor
 * returned by SFOpen, SFOpenReadOnly or SFCreate is what the size, attribute, time, seek, read and
 * write calls take. SFClose releases it, as SFGetFileSize(String) shows.
 */
package lornedor.fsudisk.fsshell;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LibJniFSShell {

	// 错误码定义
	/**
	 * 成功
	 */
	public static final int ERROR_SUCCESS = 0;
	// 以上为错误码定义

	private static final int FILE_ATTR_INVALID = -1;
	/**
	 * Bit that marks a directory in an attribute value; the value -1 above stands for a failed
	 * lookup and counts as neither file nor directory.
	 */
	private static final int FILE_ATTR_DIR = 0x0010;

	private static final String TAG = "LorneDor/FSUDisk/FSShell";

	/**
	 * Read and written only while holding the class lock, so concurrent first calls still create
	 * just one instance.
	 */
	private static LibJniFSShell sInstance = null;

	private static final String UDISK_PWD = "123456";

	private static final String UDISK_PWD_DEMO = "123456";

	static {
		// Runs once when the class is initialised, before any native method can be called; if
		// loading fails the whole process exits rather than continuing without the library.
		try {
			System.loadLibrary("jniFSShell");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "Can't load jniFSShell library: " + e);
			System.exit(1);
		} catch (SecurityException e) {
			Log.e(TAG, "Encountered a security issue when loading jniFSShell library: " + e);
			System.exit(1);
		}
	}

	/**
	 * Creates the instance lazily on first call and returns the same object afterwards.
	 */
	public static LibJniFSShell getInstance() {
		synchronized (LibJniFSShell.class) {
			if (sInstance == null) {
				sInstance = new LibJniFSShell();
			}

			return sInstance;
		}
	}

	/**
	 * Returns null until getInstance has been called once; it never creates an instance.
	 */
	public static LibJniFSShell getExistingInstance() {
		synchronized (LibJniFSShell.class) {
			return sInstance;
		}
	}

	public void destroy() {
		Log.v(TAG, "Destroying LibJniFSShell instance");
	}

	private LibJniFSShell() {

	}

	@Override
	protected void finalize() {
		destroy();
	}

	/**
	 * Appends to the caller's list rather than replacing it, so the returned size includes any
	 * entries that were already in it.
	 */
	public int GetFileList(String sDir, ArrayList<String> files) {
		String StrFiles = null;
		try {
			// UnicodeLittleUnmarked is the JDK charset for UTF-16 little-endian without a
			// byte-order mark; two fallbacks follow if the JVM lacks it.
			StrFiles = SFGetFileListByte(sDir.getBytes("UnicodeLittleUnmarked")); // 为了使用Unicode
																					// little-endian
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			try {
				// Linux编码 utf-8
				StrFiles = SFGetFileListByte(sDir.getBytes());
			} catch (Exception e1) {
				// Last resort passes the Java string itself when encoding with the platform
				// default charset also fails.
				StrFiles = SFGetFileList(sDir);
			}
		}
		if (StrFiles != null) {
			// Entries are separated by semicolons and empty pieces are dropped, so "a;;b;" adds
			// just "a" and "b"; a null result from the native call adds nothing.
			String[] File = StrFiles.split(";");
			for (String item : File) {
				if (!item.equals("")) {
					files.add(item);
				}
			}
		}
		return files.size();
	}

	public class TFSLUNInfo {
		public int m_DevLUN;
		public int m_SysLUN;
		public int m_Type;
		public String m_Path;
		public int m_PermReadOnly;
		public int m_TempReadOnly;
		public long m_Size;
		public long m_BuiltInSize;

		/**
		 * Each LUN record is 40 bytes: six little-endian ints followed by two little-endian longs,
		 * at offsets 0, 4, 8, 12, 16, 20, 24 and 32.
		 */
		private static final int m_Bin_Size = 4 + 4 + 4 + 4 + 4 + 4 + 8 + 8;

		/**
		 * Expects at least 40 bytes in bs; shorter arrays throw ArrayIndexOutOfBoundsException.
		 */
		public void CopyFromBytes(byte[] bs) {
			m_DevLUN = bytes2int(bs, 0, true);
			m_SysLUN = bytes2int(bs, 4, true);
			m_Type = bytes2int(bs, 8, true);
			// path
			m_Path = "";
			// The path is built only when the system LUN is not -1 and byte 12 is non-zero, from
			// two little-endian shorts: bytes 02 00 05 00 at offsets 12 to 15 give "2.5".
			if (m_SysLUN != -1 && bs[12] != 0)
				m_Path = bytes2short(bs, 12, true) + "." + bytes2short(bs, 14, true);

			m_PermReadOnly = bytes2int(bs, 16, true);
			m_TempReadOnly = bytes2int(bs, 20, true);
			m_Size = bytes2Long(bs, 24, true);
			m_BuiltInSize = bytes2Long(bs, 32, true);
		}

		public void CopyFrom(TFSLUNInfo sou) {
			m_DevLUN = sou.m_DevLUN;
			m_SysLUN = sou.m_SysLUN;
			m_Type = sou.m_Type;
			m_Path = sou.m_Path;
			m_PermReadOnly = sou.m_PermReadOnly;
			m_TempReadOnly = sou.m_TempReadOnly;
			m_Size = sou.m_Size;
			m_BuiltInSize = sou.m_BuiltInSize;
		}
	}

	/**
	 * With reverse true the two bytes are read little-endian, so bytes 34 12 give 0x1234.
	 */
	private short bytes2short(byte[] b, int offset, boolean reverse) {
		byte[] d = new byte[2];
		if (reverse) {
			d[0] = b[offset + 1];
			d[1] = b[offset + 0];
		} else {
			d[0] = b[offset + 0];
			d[1] = b[offset + 1];
		}
		return (short) (((d[0] & 0xff) << 8) | ((d[1] & 0xff)));
	}

	/**
	 * With reverse true the low byte goes first, so 1 becomes 01 00 00 00, the order bytes2int
	 * reads back with reverse true.
	 */
	private void int2bytes(int i, byte[] b, int offset, boolean reverse) {
		if (reverse) {
			b[offset + 0] = (byte) ((i >>> 0) & 0xFF);
			b[offset + 1] = (byte) ((i >>> 8) & 0xFF);
			b[offset + 2] = (byte) ((i >>> 16) & 0xFF);
			b[offset + 3] = (byte) ((i >>> 24) & 0xFF);
		} else {
			b[offset + 0] = (byte) ((i >>> 24) & 0xFF);
			b[offset + 1] = (byte) ((i >>> 16) & 0xFF);
			b[offset + 2] = (byte) ((i >>> 8) & 0xFF);
			b[offset + 3] = (byte) ((i >>> 0) & 0xFF);
		}
	}

	/**
	 * With reverse true the four bytes are read little-endian, so 01 00 00 00 gives 1 and FF FF FF
	 * FF gives -1.
	 */
	private int bytes2int(byte[] b, int offset, boolean reverse) {
		byte[] d = new byte[4];
		if (reverse) {
			d[0] = b[offset + 3];
			d[1] = b[offset + 2];
			d[2] = b[offset + 1];
			d[3] = b[offset + 0];
		} else {
			d[0] = b[offset + 0];
			d[1] = b[offset + 1];
			d[2] = b[offset + 2];
			d[3] = b[offset + 3];
		}
		return (((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff));
	}

	private long bytes2Long(byte[] b, int offset, boolean reverse) {
		long num = 0;
		if (reverse) {
			// Walks from the last byte to the first, shifting each into the low end, so byte
			// offset+7 ends up most significant.
			for (int ix = 0; ix < 8; ++ix) {
				num <<= 8;
				num |= (b[offset + 7 - ix] & 0xff);
			}
		} else {
			for (int ix = 0; ix < 8; ++ix) {
				num <<= 8;
				num |= (b[offset + ix] & 0xff);
			}
		}
		return num;
	}

	// Since there must be provided enough temporary space in the caller,
	// so we give a facade to the actual method to simplify the calling of it.
	public TFSLUNInfo[] SFDiskGetLUNInfoList(String disk) {
		// The native side fills a fixed buffer of 8 records, 8 * 40 = 320 bytes.
		final int max_buf_size = 8 * TFSLUNInfo.m_Bin_Size; // 最大8个LUN分区
		// Each slot is filled from its 40-byte slice of the native buffer until a record of type 0
		// is met.
		TFSLUNInfo[] lunInfos = new TFSLUNInfo[8]; // max 8 luns
		byte[] bs = new byte[max_buf_size];
		// Try to obtain lun info list.
		if (!SFDiskGetLUNInfoList(disk, bs))
			return null;
		// Calculate real lun count.
		int count = 0;
		byte[] buf = null;
		for (int ix = 0; ix < 8; ++ix) {
			buf = new byte[TFSLUNInfo.m_Bin_Size];
			System.arraycopy(bs, ix * TFSLUNInfo.m_Bin_Size, buf, 0, TFSLUNInfo.m_Bin_Size);
			lunInfos[ix] = new TFSLUNInfo();
			lunInfos[ix].CopyFromBytes(buf);
			// A record of type 0 ends the list, so if the third record has type 0 the count is 2;
			// later records are ignored even if non-zero.
			if (lunInfos[ix].m_Type == 0)
				break;
			++count;
		}
		// return the result
		if (count > 0) {
			// Copies the counted records into an array of exactly that length, so callers can use
			// its length as the LUN count.
			TFSLUNInfo[] luns = new TFSLUNInfo[count];
			for (int ix = 0; ix < count; ++ix) {
				luns[ix] = new TFSLUNInfo();
				luns[ix].CopyFrom(lunInfos[ix]);
			}
			return luns;
		}
		// Null covers both a failed native call and a buffer whose first record has type 0.
		return null;
	}

	/**
	 * Serialises one LUN's read-only setting as two little-endian ints, device LUN then flag, for
	 * the native setter.
	 */
	public class TFSLUNReadOnlyInfo {
		public int m_DevLUN;
		public int m_ReadOnly;
		private static final int m_Bin_Size = 4 + 4;

		public byte[] ToBuffer() {
			byte[] buf = new byte[m_Bin_Size];

			int2bytes(m_DevLUN, buf, 0, true);
			int2bytes(m_ReadOnly, buf, 4, true);

			return buf;
		}
	}

	public boolean SFDiskSetLUNReadOnly(String disk, TFSLUNReadOnlyInfo[] lunInfos, boolean bTemp) {
		// An empty array returns false before any native call; a null array throws
		// NullPointerException when its length is read.
		if (lunInfos.length <= 0)
			return false;
		// There is room for 8 entries of 8 bytes each, 64 bytes; the native side reads up to a -1
		// entry or 8 entries, so 8 entries need no terminator and further ones are not copied.
		final int max_buf_size = 8 * TFSLUNReadOnlyInfo.m_Bin_Size; // 最大8个LUN分区
		byte[] bs = new byte[max_buf_size];
		// Whether the caller already supplied the terminating entry (m_DevLUN == -1).
		boolean bHasEndMark = false;
		// Index of the last entry copied into the buffer, so the terminator can go in the next
		// slot.
		int ixEnd = 0;

		for (int ix = 0; ix < lunInfos.length; ++ix) {
			// check [1]
			if (lunInfos[ix].m_DevLUN == -1) {
				bHasEndMark = true;
				break;
			}
		}
		// The second condition stops at slot 7, so with ten entries the last two are never copied.
		for (int ix = 0; ix < lunInfos.length && ix * TFSLUNReadOnlyInfo.m_Bin_Size < max_buf_size; ++ix) {
			System.arraycopy(lunInfos[ix].ToBuffer(), 0, bs, ix * TFSLUNReadOnlyInfo.m_Bin_Size,
					TFSLUNReadOnlyInfo.m_Bin_Size);
			ixEnd = ix;
			// Stops on the caller's own -1 entry, so anything after it is not sent.
			if (lunInfos[ix].m_DevLUN == -1) {
				// check [2]
				break;
			}
		}
		// When the caller gave no -1 entry, one is written straight after the last copied entry
		// if there is room.
		if (!bHasEndMark && (ixEnd + 1) * TFSLUNReadOnlyInfo.m_Bin_Size < max_buf_size) {
			// check [1]
			// auto provide
			TFSLUNReadOnlyInfo info = new TFSLUNReadOnlyInfo();
			info.m_DevLUN = -1;
			info.m_ReadOnly = 0;
			byte[] boundary = info.ToBuffer();
			System.arraycopy(boundary, 0, bs, (ixEnd + 1) * TFSLUNReadOnlyInfo.m_Bin_Size,
					TFSLUNReadOnlyInfo.m_Bin_Size);
		}
		// pass to method
		return SFDiskSetLUNReadOnly(disk, bs, bTemp);
	}

	/**
	 * Opens with the class's built-in password constant instead of one from the caller.
	 */
	public int SFOpenDisk2(String sKey) {
		return SFOpenDiskEx(sKey, UDISK_PWD);
	}

	public int SFOpenDisk3(String sKey, String sPwd) {
		return SFOpenDiskEx(sKey, sPwd);
	}

	public int SFOpenDisk4(String skey, String sUser, String sPwd) {
		return SFOpenDiskAsUserEx(skey, sUser, sPwd);
	}

	/**
	 * Slot 0 of the array is read as the total; any non-zero native result gives 0, the same value
	 * an empty disk would give.
	 */
	public long SFGetTotalCapacity(String sUser) {
		long[] lsize = { 0, 0 };
		int nResult = SFGetCapacity(sUser, lsize);
		if (nResult == 0) {
			return lsize[0];
		} else {
			return 0;
		}
	}

	public long SFGetFreeCapacity(String sUser) {
		long[] lsize = { 0, 0 };
		int nResult = SFGetCapacity(sUser, lsize);
		if (nResult == 0) {
			// Slot 1 of the same array is read as the free space.
			return lsize[1];
		} else {
			return 0;
		}
	}

	/**
	 * Chooses the read-only or read-write native open from the flag.
	 */
	public int SFOpen(String sPath, boolean bRD) {
		if (bRD) {
			return SFOpenReadOnly(sPath);
		} else {
			return SFOpen(sPath);
		}
	}

	public int SFGetFileAttr(int fd) {
		return SFGetAttr(fd);
	}

	public int SFGetAttr(String sPath) {
		return SFGetAttrEx(sPath);
	}

	public long SFGetFileSize(int fd) {
		return SFGetSize(fd);
	}

	/**
	 * Opens by path read-write, reads the size and closes the descriptor again; a -1 descriptor
	 * gives 0.
	 */
	public long SFGetFileSize(String sPath) {
		int fd = SFOpen(sPath);
		long nSize = 0;
		if (fd != -1) {
			nSize = SFGetFileSize(fd);
			SFClose(fd);
		}
		return nSize;
	}

	public int SFSetFileSize(int fd, long nSize) {
		return SFSetSize(fd, nSize);
	}

	public int SFGetFileTime(int fd, long[] pTime) {
		return SFGetTime(fd, pTime);
	}

	/**
	 * The index is clamped into 0 to 2, so 5 reads slot 2 and -1 reads slot 0; create, modify and
	 * access use 0, 1 and 2.
	 */
	public long SFGetFileTime(int fd, int timeIndex) {
		if (timeIndex < 0) {
			timeIndex = 0;
		}
		if (timeIndex >= 3) {
			timeIndex = 2;
		}
		long[] pTime = new long[3];
		int nResult = SFGetFileTime(fd, pTime);
		if (nResult == 0) {
			return pTime[timeIndex];
		} else {
			return 0;
		}
	}

	public long SFGetFileCreateTime(int fd) {
		return SFGetFileTime(fd, 0);
	}

	public long SFGetFileModifyTime(int fd) {
		return SFGetFileTime(fd, 1);
	}

	public long SFGetFileAccessTime(int fd) {
		return SFGetFileTime(fd, 2);
	}

	public int SFSetFileTime(int fd, long[] pTime) {
		return SFSetTime(fd, pTime[0], pTime[1], pTime[2]);
	}

	public boolean SFSetFileTime(int fd, int timeIndex, long nTime) {
		if (timeIndex < 0) {
			timeIndex = 0;
		}
		if (timeIndex >= 3) {
			timeIndex = 2;
		}
		if (nTime < 0) {
			nTime = 0;
		}
		// Only the chosen slot gets the new time and the other two are passed as -1; a negative
		// new time was clamped to 0 above.
		long[] pTime = { -1, -1, -1 };
		pTime[timeIndex] = nTime;

		int nResult = SFSetFileTime(fd, pTime);
		return (nResult == 0);
	}

	public boolean SFSetFileCreateTime(int fd, long nTime) {
		return SFSetFileTime(fd, 0, nTime);
	}

	public boolean SFSetFileModifyTime(int fd, long nTime) {
		return SFSetFileTime(fd, 1, nTime);
	}

	public boolean SFSetFileAccessTime(int fd, long nTime) {
		return SFSetFileTime(fd, 2, nTime);
	}

	public int SFSeek(int fd, int iOffset, int nFrom) {
		return SFSeek32(fd, iOffset, nFrom);
	}

	public long SFSeek(int fd, long nOffset, int nFrom) {
		return SFSeek64(fd, nOffset, nFrom);
	}

	/**
	 * Delegates to the three-argument overload, which already turns a zero-byte result into -1.
	 */
	public int SFRead(int fd, byte[] pBuf) {
		int ret = SFRead(fd, pBuf, pBuf.length);
		if (ret == 0 && pBuf.length > 0) {
			ret = -1; // 返回-1表示读取文件错误
		}
		return ret;
	}

	public int SFRead(int fd, byte[] pBuf, int nSize) {
		int ret = SFRead(fd, pBuf, 0, nSize);
		// A native result of 0 for a non-zero request is reported as -1, so 0 is returned only
		// when nSize is 0 or less.
		if (ret == 0 && nSize > 0) {
			ret = -1; // 返回-1表示读取文件错误
		}
		return ret;
	}

	public int SFWrite(int fd, byte[] pBuf) {
		return SFWrite(fd, pBuf, pBuf.length);
	}

	public int SFWrite(int fd, byte[] pBuf, int nSize) {
		return SFWrite(fd, pBuf, 0, nSize);
	}

	public boolean SFFileExists(String sFilePath) {
		int nAttr = SFGetAttr(sFilePath);
		return IsFileAttribute(nAttr);
	}

	public boolean SFDirectoryExists(String sPath) {
		int nAttr = SFGetAttr(sPath);
		return IsDirectoryAttribute(nAttr);
	}

	/**
	 * Example: 0x30 has bit 0x10 set and counts as a directory, while 0x20 does not.
	 */
	public static boolean IsDirectoryAttribute(int nAttr) {
		if (FILE_ATTR_INVALID == nAttr) {
			return false;
		}
		if ((nAttr & FILE_ATTR_DIR) == FILE_ATTR_DIR) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The complement of IsDirectoryAttribute except for -1, which is false for both.
	 */
	public static boolean IsFileAttribute(int nAttr) {
		if (FILE_ATTR_INVALID == nAttr) {
			return false;
		}
		if ((nAttr & FILE_ATTR_DIR) == FILE_ATTR_DIR) {
			return false;
		} else {
			return true;
		}
	}

	// common
	public native int SFGetLastError();

	public native String SFGetVersion();

	public native String SFDiskGetDrives();

	// File Disk
	public native boolean SFSetUSBHelper(Object extHelper);

	public native int SFSetFileListSeparators(String innerSep, String mainSep, String follow, String nullSep);

	public native boolean SFOpenDisk(String skey, String sPwd);

	public native int SFOpenDiskEx(String sKey, String sPwd);

	public native int SFCloseDiskEx();

	public native boolean SFOpenDiskAsUser(String skey, String sUser, String sPwd);

	public native int SFOpenDiskAsUserEx(String skey, String sUser, String sPwd);

	public native boolean SFCloseDisk();

	public native String SFDiskGetSN(String skey);

	/**
	 * Callers here pass a two-element array and read slot 0 as total and slot 1 as free.
	 */
	public native int SFGetCapacity(String sUser, long[] pTotal);

	public native long SFDiskGetCapacity(String skey);

	public native String SFGetFileList(String path);

	public native String SFGetFileListByte(byte[] path);

	public static native int SFOpen(String sPath);

	public static native int SFOpenReadOnly(String sPath);

	public static native int SFCreate(String sPath);

	public static native int SFSetSize(int fd, long size);

	public static native long SFGetSize(int fd);

	public static native boolean SFClose(int fd);

	public static native boolean SFDelete(String sPath);

	public static native boolean SFRename(String sSrc, String sDest);

	public static native int SFGetAttr(int fd);

	public static native int SFGetAttrEx(String sPath);

	/**
	 * Callers here pass a three-element array, read in create, modify, access order.
	 */
	public static native int SFGetTime(int fd, long[] pTime);

	public static native int SFSetTime(int fd, long fileCreateTime, long fileModifyTime, long fileAccessTime);

	public static native int SFSeek32(int fd, int iOffset, int nFrom);

	public static native long SFSeek64(int fd, long nOffset, int nFrom);

	public static native int SFRead(int fd, byte[] pBuf, int nOffset, int nSize);

	public static native int SFWrite(int fd, byte[] pBuf, int nOffset, int nSize);

	public static native int SFNewDir(String sPath);

	public static native int SFRemoveDir(String sPath);

	public static native int SFOpenAsDir(String sPath);

	public static native void SFGetNativeDirectory(String furi, ArrayList<String> files);

	/**
	 * Callers here pass a 320-byte buffer, eight 40-byte records.
	 */
	public native boolean SFDiskGetLUNInfoList(String disk, byte[] pLunInfos);

	public native boolean SFDiskSetLUNReadOnly(String disk, byte[] pLunInfos, boolean temporarily);

	// [KEY SERVER]
	public native int SFDiskSetPassword(String newpwd);

	public native String SFUserGetProp(String furi, String user, String prop);

	public native int SFUserSetProp(String furi, String user, String prop, String value);

	public native String SFUserGetPolicy(String furi, String user, String prop);

	public native int SFDiskSetDriverMode(int type);

	// [FAT]
	public native String SFConfigAreaGetItem(String sKey, String sField, boolean bTxt);

	private int bool2int(boolean b) {
		return b ? 1 : 0;
	}
}
