package lornedor.fsudisk.fsmediaplayers.HttpLocalServer;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import lornedor.fsudisk.fsshell.FSShellInstance;
import lornedor.fsudisk.fsshell.LibJniFSShell;

public class HttpLocalServer2 extends NanoHTTPD {

    public static final String TAG = "HttpLocalServer2";
    /**
     * Drive prefixes as used in native paths. getLocalURL rewrites them to the URL segments /0/
     * and /1/, and serve turns those back, so "0:/a.mp3" travels as "/0/a.mp3".
     */
    public static final String ROOT_DIR_0 = "0:/";
    public static final String ROOT_DIR_1 = "1:/";

    private LibJniFSShell mLibFSShell;
    /**
     * The one path that serve will stream. It is empty until getLocalURL runs, and each call
     * replaces it, so a URL built earlier then gets the base response.
     */
    private String mMediaFilePath;

    /**
     * Port placed in URLs built by getLocalURL; it is read from the socket again once start has
     * bound it.
     */
    private int localPort;

    private long mMediaFileSize = 0;
    private String localHost = "127.0.0.1";

    private static HttpLocalServer2 mInstance;

    public HttpLocalServer2() {
        // Port 0 lets the system choose a free port when the socket is bound, which is why start
        // reads the port again.
        super("127.0.0.1", 0);
        try {
            localPort = this.getListeningPort();
            mLibFSShell = FSShellInstance.getLibFSShellInstance();
            mMediaFilePath = "";
        }
        catch (Exception e) {
        }
    }

    @Override
    public void start() throws IOException {
        super.start();
        // Reading the port after super.start gives the port actually bound, which getLocalURL
        // needs.
        localPort = this.getListeningPort();
    }

    public static HttpLocalServer2 getInstance() {
        // getInstance and getExistingInstance lock the same class object, so getInstance creates
        // at most one shared server even when called from several threads.
        synchronized (HttpLocalServer.class) {
            if (mInstance == null) {
                mInstance = new HttpLocalServer2();
            }
            return mInstance;
        }
    }

    /**
     * Returns null when getInstance has not yet been called, and never creates a server.
     */
    public static HttpLocalServer2 getExistingInstance() {
        synchronized (HttpLocalServer.class) {
            return mInstance;
        }
    }

    public String getLocalURL(String sURL) throws UnsupportedEncodingException {
        String sWholeURL;
        mMediaFilePath = sURL;

        if (sURL.startsWith(ROOT_DIR_0)) {
            sURL = sURL.replaceFirst(ROOT_DIR_0, "/0/");
        } else if (sURL.startsWith(ROOT_DIR_1)) {
            sURL = sURL.replaceFirst(ROOT_DIR_1, "/1/");
        }

        sWholeURL = "http://" + localHost + ":" + localPort + URLEncoder.encode(sURL, "UTF-8");
        // Slashes are put back so the path keeps its segments and the /0/ or /1/ prefix that serve
        // looks for.
        sWholeURL = sWholeURL.replaceAll("%2F", "/");
        // URLEncoder writes a space as + and a literal plus as %2B, so turning each + into %20
        // changes only the spaces.
        sWholeURL = sWholeURL.replaceAll("\\+", "%20");
        Log.d(TAG, "getLocalURL: " + sWholeURL);
        return sWholeURL;
    }

    @Override
    public Response serve(IHTTPSession session) {

        String uri = session.getUri();
        Log.d(TAG, "Response serve uri = " + uri + ", method = " + session.getMethod().name());
        Response response;

        // Only the leading prefix is changed back, so "/0/music/a.mp3" becomes "0:/music/a.mp3"
        // and can be compared with the stored path.
        if (uri.startsWith("/0/")) {
            uri = uri.replaceFirst("/0/", ROOT_DIR_0);
        } else if (uri.startsWith("/1/")) {
            uri = uri.replaceFirst("/1/", ROOT_DIR_1);
        }

        // The comparison ignores case, so "0:/A.MP3" matches a stored "0:/a.mp3". An empty stored
        // path matches nothing, so before any getLocalURL call every request goes to the base
        // handling.
        if (!mMediaFilePath.isEmpty()
                && mMediaFilePath.toUpperCase(Locale.ENGLISH).equals(uri.toUpperCase(Locale.ENGLISH))) {
            long mStartFrom = 0;
            long mEndAt = -1;
            Map<String, String> header = session.getHeaders();

            ContentType ct = getContentType(mMediaFilePath);

            boolean range = false;
            // NanoHTTPD stores header names in lower case, so the lower-case key finds a Range
            // header however the client wrote it.
            if (header.containsKey("range")) {
                range = true;
                String mRange = header.get("range");
                // The value is lower-cased before "bytes=" is removed, so "Bytes=0-99" leaves
                // "0-99".
                mRange = mRange.toLowerCase().replace("bytes=", "");

                if (mRange.contains(",")) {
                    // multipart ranges are not supported
                    return super.serve(session);
                }

                // For "100-199" the start is 100. With no start number, as in "-500", the parse
                // fails and the start is set below from the file size.
                if (mRange.contains("-")) {
                    try {
                        mStartFrom = Long.valueOf(mRange.substring(0, mRange.indexOf("-")));
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    try {
                        // A value with no dash, such as "100", is read as a start only; the end
                        // stays -1.
                        mStartFrom = Long.valueOf(mRange);
                    } catch (NumberFormatException ignored) {
                    }
                }

                // The end stops at a "/" if one is present, so "100-199/1000" also gives an end of
                // 199. An open end such as "100-" leaves the end at -1.
                if (mRange.contains("-")) {
                    try {
                        int  mLen = mRange.length();
                        int slashPos = mLen;
                        if (mRange.contains("/")) {
                            slashPos = mRange.indexOf("/");
                        }

                        String  strPart = mRange.substring(mRange.indexOf("-") + 1, slashPos);
                        if (strPart.length() > 0) {
                            mEndAt = Long.valueOf(strPart);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }

                // A suffix range such as "-500" asks for the last 500 bytes of the file.
                if (mRange.startsWith("-")) {
                    long mFileSize;
                    synchronized (mLibFSShell) {
                        mFileSize = mLibFSShell.SFGetFileSize(mMediaFilePath);
                    }
                    // With a 2000-byte file and "-500", the start is 1500 and the end 1999. A
                    // suffix longer than the file clamps the start to 0. The size is read by path
                    // here, not from an open handle.
                    mStartFrom = Math.max(0, mFileSize - mEndAt);
                    mEndAt = mFileSize - 1;
                }
            }

            // For "100-199" the size is 100. A size of 0 tells FSInputStream to run from the start
            // to the end of the file, and FSInputStream cuts a size that runs past the end.
            long mSize = 0;
            if ((mEndAt >= mStartFrom) && (mEndAt >= 0)) {
                mSize = mEndAt - mStartFrom + 1;
            }

            // The stream opens the native file and fixes mFSFileSize and the clipped mSize, and
            // the headers below are built from these.
            FSInputStream fsu = new FSInputStream(mMediaFilePath, mStartFrom, mSize, range);

            if (range) {
                if (mStartFrom >= fsu.mFSFileSize) {
                    response = newChunkedResponse(Response.Status.RANGE_NOT_SATISFIABLE,
                            ct.sType, null);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Range", "bytes */" + fsu.mFSFileSize);
                    try {
                        fsu.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // For "100-199" of a 2000-byte file, the headers read Content-Length 100 and
                    // Content-Range "bytes 100-199/2000". The stream itself stops only at the file
                    // end, not after mSize bytes; the fixed length passed to the response bounds
                    // the body.
                    response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT,
                            ct.sType, fsu, fsu.mSize);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Length", "" + fsu.mSize);
                    response.addHeader("Content-Range", "bytes " +
                            fsu.mPosition + "-" + (fsu.mPosition + fsu.mSize - 1) +
                            "/" + fsu.mFSFileSize);
                }
            }
            else {
                // Without a Range header the stream starts at 0 with size 0, and the whole file is
                // sent in chunks because no length is given.
                response = newChunkedResponse(Response.Status.OK,
                        ct.sType, fsu);
            }
            return response;
        }
        else {
            // Paths other than the recorded file fall through to the base NanoHTTPD handling.
            response = super.serve(session);
        }
        return response;
    }

    /**
     * Result of getContentType. sType is the MIME type used in responses. nClass is 0 for the
     * first block and for unknown names, 1 for the block under //music and 2 for the block under
     * //movie.
     */
    public class ContentType {
        String sType;
        int    nClass;
    }

    /**
     * InputStream over a native file handle, used by one response. mCurrent tracks the handle's
     * position. mSize is the byte count a range response advertises, while reads stop only at
     * mFSFileSize.
     */
    public class FSInputStream extends InputStream {
        public long    mPosition = 0;
        public long    mSize = 0;
        public long    mCurrent = 0;
        public boolean mRangeMode = false;

        /**
         * Positive only while the file is open. close sets it to 0, and each read then throws
         * "file not open".
         */
        private int     mFSFileHandle = 0;
        private String  mFSFileName = "";
        private long    mFSFileSize = 0;
        private int     mReadLimit = 0;
        private long    mMarkPos = 0;

        /**
         * Opens the file and seeks to mPos while holding the shared lock. If the open fails, the
         * size and position steps are skipped, so mFSFileSize stays 0 and mSize keeps mLen.
         */
        public FSInputStream(String sFileName, long mPos, long mLen, boolean mRange) {
            mPosition = mPos;
            mSize = mLen;
            mRangeMode = mRange;
            mFSFileName = sFileName;

            synchronized (mLibFSShell) {
                mFSFileHandle = mLibFSShell.SFOpen(mFSFileName);
                if (mFSFileHandle > 0) {
                    mFSFileSize = mLibFSShell.SFGetSize(mFSFileHandle);
                    mLibFSShell.SFSeek(mFSFileHandle, mPosition, 0);
                    mCurrent = mPosition;

                    // A size of 0, or one that runs past the end, becomes the rest of the file:
                    // position 100 in a 2000-byte file with size 5000 gives 1900.
                    if (mSize == 0 || mSize > mFSFileSize - mPosition) {
                        mSize = mFSFileSize - mPosition;
                    }
                }
            }
        }

        public void destroy() throws IOException {
            close();
        }

        @Override
        public void close() throws IOException {
            // A second close does nothing, because the handle is 0 after the first.
            if (mFSFileHandle > 0) {
                synchronized (mLibFSShell) {
                    mLibFSShell.SFClose(mFSFileHandle);
                }
                mFSFileHandle = 0;
            }
        }

        @Override
        public int available() throws IOException {
            // Counts bytes to the file end, not to the end of mSize, clamped to the int range. A
            // 5,000,000,000-byte file read from 0 reports Integer.MAX_VALUE, and a position past
            // the end reports 0.
            return (int) Math.max(0, Math.min(mFSFileSize - mCurrent, Integer.MAX_VALUE));
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public void mark(int readLimit) {
            // The limit is stored. The mark is the position returned by a zero-offset seek with
            // origin 1 on the handle, or 0 when the file is closed.
            mReadLimit = readLimit;

            mMarkPos = 0;
            if (mFSFileHandle > 0) {
                synchronized (mLibFSShell) {
                    mMarkPos = mLibFSShell.SFSeek(mFSFileHandle, 0, 1);
                }
            }
        }

        @Override
        public void reset() throws IOException {
            // Seeks back to the mark and sets mCurrent to match; on a closed stream nothing
            // changes.
            if (mFSFileHandle > 0) {
                synchronized (mLibFSShell) {
                    mLibFSShell.SFSeek(mFSFileHandle, mMarkPos, 0);
                }
                mCurrent = mMarkPos;
            }
        }

        @Override
        public long skip(long n) throws IOException {
            long mCurPos;

            // The skipped count is the handle's position after the relative seek minus its
            // position before, so it shows where the native seek actually ended. mCurrent takes
            // the new position, and a closed stream skips 0.
            if (mFSFileHandle > 0) {
                synchronized (mLibFSShell) {
                    mCurPos = mLibFSShell.SFSeek(mFSFileHandle, 0, 1);

                    mCurrent = mLibFSShell.SFSeek(mFSFileHandle, n, 1);
                }

                return (mCurrent - mCurPos);
            }
            else {
                return 0;
            }
        }

        @Override
        public int read() throws IOException {
            int mFSFileReadSize;
            int retLen;
            byte[] buf = new byte[1];

            if (mFSFileHandle <=0) {
                throw new IOException("file not open");
            }

            mFSFileReadSize = 1;
            // Reads never go past the file end. At the end the native read is skipped and -1 is
            // returned.
            if (mFSFileReadSize > mFSFileSize - mCurrent)
                mFSFileReadSize = (int)(mFSFileSize - mCurrent);
            if (mFSFileReadSize <= 0)
                return -1;

            if (mFSFileReadSize > 0) {
                synchronized (mLibFSShell) {
                    retLen = mLibFSShell.SFRead(mFSFileHandle, buf, mFSFileReadSize);
                }
                // Unlike the array reads, a native result of 0 is an error here, because at least
                // one byte remains.
                if (retLen == 0) {
                    throw new IOException("read end of file");
                }
                if (retLen < 0) {
                    throw new IOException("read fail error="+retLen);
                }
                mCurrent += 1 ;
            }

            // Masking gives 0 to 255, so a byte of 0xFF reads as 255 and is not mistaken for the
            // -1 end marker.
            return buf[0] & 0xFF;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int mFSFileReadSize;
            int retLen;
            byte[] buf = b;

            if (mFSFileHandle <= 0) {
                throw new IOException("file not open");
            }

            retLen = 0;
            // A null array is treated as length 0, so the call returns 0 without a native read.
            if (b != null)
                mFSFileReadSize = b.length;
            else
                mFSFileReadSize = 0;

            // A read at the file end returns -1, unless b is empty.
            if (mFSFileReadSize > 0 && mCurrent >= mFSFileSize)
                return -1;

            // Clip to the bytes left: with 10 bytes remaining and a 4096-byte array, 10 are
            // requested. The cast cannot lose bits because the value is then below b.length.
            if (mFSFileReadSize > mFSFileSize - mCurrent)
                mFSFileReadSize = (int)(mFSFileSize - mCurrent);

            if (mFSFileReadSize > 0) {
                synchronized (mLibFSShell) {
                    retLen = mLibFSShell.SFRead(mFSFileHandle, buf, mFSFileReadSize);
                }
                if (retLen < 0) {
                    throw new IOException("read fail error="+retLen);
                }
                // mCurrent advances by what the native read returned, which may be fewer bytes
                // than requested.
                mCurrent += retLen ;
            }

            return retLen;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int mFSFileReadSize;
            int retLen = 0;
            byte[] buf = b;

            if (mFSFileHandle <= 0) {
                throw new IOException("file not open");
            }

            // As with read(byte[]), end of file returns -1 only when bytes were asked for.
            if (mCurrent >= mFSFileSize && len > 0) return -1;

            mFSFileReadSize = len;

            if (mFSFileReadSize > mFSFileSize - mCurrent) {
                mFSFileReadSize = (int) (mFSFileSize - mCurrent);
            }

            // At the end the call has returned -1 above; a len of 0 or less is treated as 0, so the
            // call returns 0.
            if (mFSFileReadSize < 0) mFSFileReadSize = 0;

            if (mFSFileReadSize > 0) {
                synchronized (mLibFSShell) {
                    // The offset is passed to the native read, which fills b from off onward.
                    retLen = mLibFSShell.SFRead(mFSFileHandle, buf, off, mFSFileReadSize);
                }
                if (retLen < 0) {
                    throw new IOException("read fail error="+retLen);
                }
                mCurrent += retLen;
            }

            return retLen;
        }
    }

    /**
     * Matches the end of the lower-cased name against a fixed list and returns a new ContentType.
     * Each test includes the leading dot, so no name can match two entries and the order of the
     * branches does not change the result. For example, "a.MP4" gives video/mp4 with class 2. A
     * name with no listed ending gets an empty type and class 0.
     */
    public ContentType getContentType (String mFileName) {
        ContentType mCT = new ContentType();

        mCT.sType = "";
        mCT.nClass = 0;
        if (mFileName.toLowerCase().endsWith(".")) {
            mCT.sType = "application/x-";
            mCT.nClass = 0;
        }
        else if(mFileName.toLowerCase().endsWith(".*")) {
            mCT.sType = "application/octet-stream";
            mCT.nClass = 0;
        }
        else if (mFileName.toLowerCase().endsWith(".pdf")) {
            mCT.sType = "application/pdf";
            mCT.nClass = 0;
        }
        else if(mFileName.toLowerCase().endsWith(".zip")) {
            mCT.sType = "application/zip";
            mCT.nClass = 0;
        }
        else if(mFileName.toLowerCase().endsWith(".gzip")) {
            mCT.sType = "application/gzip";
            mCT.nClass = 0;
        }
        else if(mFileName.toLowerCase().endsWith(".xls")) {
            mCT.sType = "application/x-xls";
            mCT.nClass = 0;
        }

//music
        else if(mFileName.toLowerCase().endsWith(".acp")) {
            mCT.sType = "audio/x-mei-aac";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".au")) {
            mCT.sType = "audio/basic";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".m3u")) {
            mCT.sType = "audio/mpegurl";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".midi")) {
            mCT.sType = "audio/mid";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".mid")) {
            mCT.sType = "audio/mid";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".mp1")) {
            mCT.sType = "audio/mp1";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".mp2")) {
            mCT.sType = "audio/mp2";
            mCT.nClass = 1;
        }
        else if (mFileName.toLowerCase().endsWith(".mp3")) {
            mCT.sType = "audio/mp3";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".mnd")) {
            mCT.sType = "audio/x-musicnet-download";
            mCT.nClass = 1;
        }
        else if (mFileName.toLowerCase().endsWith(".mns")) {
            mCT.sType = "audio/x-musicnet-stream";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".mpga")) {
            mCT.sType = "audio/rn-mpeg";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".ram")) {
            mCT.sType = "audio/x-pn-realaudio";
            mCT.nClass = 1;
        }
        else if (mFileName.toLowerCase().endsWith(".rmi")) {
            mCT.sType = "audio/mid";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".snd")) {
            mCT.sType = "audio/basic";
            mCT.nClass = 1;
        }
        else if (mFileName.toLowerCase().endsWith(".wav")) {
            mCT.sType = "audio/wav";
            mCT.nClass = 1;
        }
        else if(mFileName.toLowerCase().endsWith(".wax")) {
            mCT.sType = "audio/x-ms-wax";
            mCT.nClass = 1;
        }
        else if (mFileName.toLowerCase().endsWith(".wma")) {
            mCT.sType = "audio/x-ms-wma";
            mCT.nClass = 1;
        }
        else if (mFileName.toLowerCase().endsWith(".ogg")) {
            mCT.sType = "application/ogg";
            mCT.nClass = 1;
        }

//movie
        else if (mFileName.toLowerCase().endsWith(".asf")) {
            mCT.sType = "video/x-ms-asf";
            mCT.nClass = 2;
        }
        else if (mFileName.toLowerCase().endsWith(".asx")) {
            mCT.sType = "video/x-ms-asf";
            mCT.nClass = 2;
        }
        else if (mFileName.toLowerCase().endsWith(".avi")) {
            mCT.sType = "video/avi";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".m1v")) {
            mCT.sType = "video/x-mpeg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".m2v")) {
            mCT.sType = "video/x-mpeg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".m4e")) {
            mCT.sType = "video/mpeg4";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".movie")) {
            mCT.sType = "video/x-sgi-movie";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mp2v")) {
            mCT.sType = "video/mpeg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mp4")) {
            mCT.sType = "video/mp4";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mpa")) {
            mCT.sType = "video/x-mpg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mpe")) {
            mCT.sType = "video/x-mpeg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mpg")) {
            mCT.sType = "video/mpg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mpeg")) {
            mCT.sType = "video/mpg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mps")) {
            mCT.sType = "video/x-mpeg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mpv")) {
            mCT.sType = "video/mpg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".mpv2")) {
            mCT.sType = "video/mpeg";
            mCT.nClass = 2;
        }
        else if(mFileName.toLowerCase().endsWith(".wm")) {
            mCT.sType = "video/x-ms-wm";
            mCT.nClass = 2;
        }
        else if (mFileName.toLowerCase().endsWith(".wmv")) {
            mCT.sType = "video/x-ms-wmv";
            mCT.nClass = 2;
        }
        else if (mFileName.toLowerCase().endsWith(".wmx")) {
            mCT.sType = "video/x-ms-wmx";
            mCT.nClass = 2;
        }
        else if (mFileName.toLowerCase().endsWith(".wvx")) {
            mCT.sType = "video/x-ms-wvx";
            mCT.nClass = 2;
        }

        return mCT;
    }
}
