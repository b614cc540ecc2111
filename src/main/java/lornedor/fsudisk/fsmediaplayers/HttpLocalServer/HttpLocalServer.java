package lornedor.fsudisk.fsmediaplayers.HttpLocalServer;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lornedor.fsudisk.fsshell.FSShellInstance;
import lornedor.fsudisk.fsshell.LibJniFSShell;

public class HttpLocalServer {

    private static final boolean FUNC_KEEP_ALIVE = false;

    public static final String TAG = "HttpLocalServer";

    /**
     * Lazily created shared instance; getInstance creates it and getExistingInstance never does,
     * both under the class lock.
     */
    private static HttpLocalServer mInstance;

    /**
     * Creates the instance on the first call only; the class monitor stops two concurrent first
     * calls from building two servers.
     */
    public static HttpLocalServer getInstance() {
        synchronized (HttpLocalServer.class) {
            if (mInstance == null) {
                mInstance = new HttpLocalServer();
            }
            return mInstance;
        }
    }

    /**
     * Returns null if getInstance has not run yet, so callers can reach a running server without
     * creating one.
     */
    public static HttpLocalServer getExistingInstance() {
        synchronized(HttpLocalServer.class) {
            return mInstance;
        }
    }

    /**
     * Listening socket, bound when the loop leaves the paused state, then closed and nulled on
     * pause or stop.
     */
    private ServerSocket localServer = null;

    private String localHost;

    /**
     * Port of the current listening socket; it changes every time the socket is recreated after a
     * pause, so URLs must be rebuilt after a resume.
     */
    private int localPort;

    /**
     * Storage root prefixes that getLocalURL rewrites into the URL path segments /0/ and /1/.
     */
    public static final String ROOT_DIR_0 = "0:/";
    public static final String ROOT_DIR_1 = "1:/";
    /**
     * Path of the file that every request is served from, whatever path the request names; set by
     * getLocalURL.
     */
    private String mMediaFilePath;
    private LibJniFSShell mLibFSShell;

    /**
     * Shared field overwritten by each request with the parser's response bytes.
     */
    private Config.HttpResponse httpResponse = null; //httpparser res
    /**
     * Cached size of mMediaFilePath, where 0 means not yet read; getLocalURL resets it and the
     * first request fills it.
     */
    private long mMediaFileSize = 0;

    /**
     * Handler of the connection currently or last served; the loop closes it before the next
     * accept, and stopServer polls its busy flag.
     */
    private HttpServer server = null;
    private List<HttpServer> mHttpServerList = new ArrayList<HttpServer>();

    private boolean mRunning = false;
    private boolean mStopSvr = false;
    /**
     * mPauseSvr is the state callers request, while mPausedSvr is the state the loop has reached;
     * mPausedSvr stays true until a socket is bound, so a caller can wait on getHasPausedServer
     * after pauseServer.
     */
    private boolean mPauseSvr = false;
    private boolean mPausedSvr = true;
    /**
     * True while the loop is blocked in accept, as reported by getIsAcceptingServer.
     */
    private boolean mAccepting = false;
    private boolean mAccepted = false;
    private Socket mAcceptedSocket = null;

    /**
     * Any exception while obtaining the FS shell is swallowed, which leaves mLibFSShell null.
     */
    public HttpLocalServer() {
        try {
            mLibFSShell = FSShellInstance.getLibFSShellInstance();
            mMediaFilePath = "";
            localHost = "127.0.0.1";
        } catch (Exception e) {
        }
    }

    /**
     * Stops the loop and closes the listening socket; the shared instance reference is kept.
     */
    public void destroy() {
        stopServer();
        Log.v(TAG, "Destroying HttpLocalServer instance");
    }

    /**
     * Starts the accept loop on a new thread unless one is running. Setting mPausedSvr to true and
     * dropping the old socket reference makes the loop bind a fresh socket on its first pass.
     */
    public void startServer() {
        if (!mRunning) {
            mPauseSvr = false;
            mPausedSvr = true;
            if (localServer != null) {
                localServer = null;
            }

            // startHttpServer checks mRunning again under a lock, so two quick calls still leave
            // only one loop running.
            new Thread() {
                @Override
                public void run() {
                    startHttpServer();
                }
            }.start();
        }
    }

    /**
     * On its next pass the loop binds a new socket on a new ephemeral port.
     */
    public void resumeServer() {
        mPauseSvr = false;
    }

    /**
     * Takes effect only when the loop next reads the flag, after the current connection ends or
     * accept times out (up to 5 s); at that point it closes the listening socket.
     */
    public void pauseServer() {
        mPauseSvr = true;
    }
    
    public boolean getHasPausedServer() {
        return mPausedSvr;
    }
    
    public boolean getIsRunningServer() {
        return mRunning;
    }
    
    public boolean getIsAcceptingServer() {
        return mAccepting;
    }

    /**
     * Sets the stop flag, waits up to 2 s for the current handler to finish and up to 2 s more for
     * the loop to exit, polling every 10 ms, and then closes the listening socket.
     */
    public void stopServer() {
        Log.d(TAG, "HttpLocalServer stopServer begin");
        mStopSvr = true;

        try {
            int timeoutMillis;
            Log.i(TAG, "HttpServer:......stop socket...........");
            new Thread() {
                public void run() {
                }
            }.start();
            
            Log.i(TAG, "HttpServer:......wait server socket free...........");
            timeoutMillis = 2000;
            // Read once, so if the loop replaces server during the wait, the wait still follows
            // the handler seen at the start.
            HttpServer busyServer = server;
            while (busyServer != null) {
                if (busyServer.mIsBusy) {
                    try {
                        Thread.sleep(10);
                        timeoutMillis -= 10;
                        if (timeoutMillis <= 0) {
                            break;
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                } else {
                    break;
                }
            }
            
            Log.i(TAG, "HttpServer:......wait server stop...........");
            timeoutMillis = 2000;
            // The loop clears mRunning only after it leaves; an accept that has not yet timed out
            // keeps it set, and in that case this wait gives up after 2 s.
            while (mRunning) {
                try {
                    Thread.sleep(10);
                    timeoutMillis -= 10;
                    if (timeoutMillis <= 0) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
            }

        } catch (IllegalStateException e) {

        }

        Log.i(TAG, "HttpServer:......close server...........");
        // Closing a ServerSocket makes a blocked accept throw a SocketException; the loop catches
        // it and then sees the stop flag.
        if (localServer != null) {
            // Disconnect from the server socket.
            try {
                localServer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            localServer = null;
        }
        Log.i(TAG, "HttpServer:......stop done...........");
    }

    public String getLocalURL(String localFileName) {
        //"http://127.0.0.1:1001/0/fireflower.rmvb"
        mMediaFilePath = localFileName;
        // the cached size belongs to the previous media file
        mMediaFileSize = 0;
        if (localFileName.startsWith(ROOT_DIR_0)) {
            localFileName = localFileName.replaceFirst(ROOT_DIR_0, "/0/");
        } else if (localFileName.startsWith(ROOT_DIR_1)) {
            localFileName = localFileName.replaceFirst(ROOT_DIR_1, "/1/");
        }
        String url = "http://" + localHost + ":" + localPort + localFileName;
        return url;
    }

    /**
     * Runs on the thread started by startServer and returns once mStopSvr is set. Each pass either
     * keeps the socket closed while paused or serves exactly one connection, so connections are
     * handled one after another on this thread.
     */
    private void startHttpServer() {
        mStopSvr = false;
        synchronized (this) {
            if (mRunning) {
                return;
            }
            mRunning = true;
        }
        while (!mStopSvr) {
            // While paused, the socket is closed only on the first pass after the request; later
            // passes just sleep 10 ms.
            if (mPauseSvr) {
                if (!mPausedSvr) {
                    if (localServer != null) {
                        // Disconnect from the server socket.
                        try {
                            localServer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        localServer = null;
                    }
                    mPausedSvr = true;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else {
                if (mPausedSvr) {
                    if (localServer == null) {
                        try {
                            localServer = new ServerSocket(0, 1, InetAddress.getByName(localHost));
                            localPort = localServer.getLocalPort();
                        } catch (Exception e) {
                        }
                    }
                    mPausedSvr = false;
                }
                
                try {

                    Socket socket = null;
                    // Releases the previous connection and its file handle before waiting for the
                    // next one.
                    if (server != null) {
                        synchronized(server) {
                            server.closeSockets();
                            server = null;
                        }
                    }
                    mAccepting = true;
                    // The 5 second timeout makes accept throw SocketTimeoutException, an
                    // IOException caught below, so the loop regularly returns to its flag checks
                    // instead of blocking forever.
                    localServer.setSoTimeout(5*1000);
                    socket = localServer.accept();
                    mAccepting = false;
                    Log.i(TAG, "HttpServer:......accepted...........");

                    server = new HttpServer(socket);
                    // Called directly rather than on a new thread, so the next accept waits until
                    // this response has been fully sent.
                    server.run();

                } catch (IOException e) {
                    Log.e(TAG, "HttpServer Start error " + e.toString());
                    Log.e(TAG, getExceptionMessage(e));
                }
            }
        }

        mRunning = false;
    }

    /**
     * Serves exactly one request on one accepted socket and owns that socket and an FS file
     * handle, both released by closeSockets.
     */
    private class HttpServer {

        private Socket sckPlayer = null;
        /**
         * True only while run is executing; stopServer polls it from another thread.
         */
        private boolean mIsBusy;

        public HttpServer(Socket player) {
            sckPlayer = player;
            try {
                // With linger disabled, close returns at once instead of waiting for unsent data.
                player.setSoLinger(false, 1000);
            } catch(SocketException ex) {
                ex.printStackTrace();
            }
        }

        private long mLastRequestTime = 0;

        /**
         * Last file opened through the FS shell, kept so sendFSBufferToMP can reuse the handle for
         * the same path; a handle of 0 means nothing is open.
         */
        private String mLastFSFileName = "";
        private int mLastFSFileHandle = 0;
        private long mLastFSFileSize = 0;

        /**
         * Each resource is cleared after it closes without error, so a second call, as run makes
         * after its catch block, does nothing more.
         */
        public synchronized void closeSockets() {
            Log.i(TAG, "HttpServer ---------closeSockets-------");

            try {
                if(sckPlayer != null) {
                    sckPlayer.close();
                    sckPlayer = null;
                }

                if (mLastFSFileHandle != 0) {
                    try {
                        synchronized (mLibFSShell) {
                            mLibFSShell.SFClose(mLastFSFileHandle);
                        }
                        mLastFSFileHandle = 0;
                    } catch (Exception e) {

                    }
                }

            } catch (IOException e) {
            }

        }

        public void run() {

            // Each chunk of up to 1024 bytes goes to the parser until it returns a complete
            // request.
            byte[] buf = new byte[1024];
            mIsBusy = false;
            if (sckPlayer == null) {
                return;
            }
            mIsBusy = true;
            try {

                try {
                    // A player that connects but sends nothing within 2 s makes read throw; that
                    // lands in the catch below, which closes the connection.
                    sckPlayer.setSoTimeout(2000);
                } catch(SocketException ex) {
                    ex.printStackTrace();
                }

                HttpParser parser = new HttpParser(localHost, localPort, localHost, localPort);
                Config.HttpRequest mRequest = null;
                try {
                    if (sckPlayer.isConnected() && !sckPlayer.isInputShutdown()) {
                        while (true) {
                            // get request from player
                            int size = sckPlayer.getInputStream().read(buf);
                            // End of stream before a complete request leaves mRequest null, and
                            // the connection is closed without any response.
                            if (size == -1) {
                                break;
                            }

                            final byte[] request = parser.getRequestBody(buf, size);
                            if (request != null) {
                                mRequest = parser.getProxyRequest(request);
                                break;
                            }
                        }
                    }

                    if (mRequest == null) {
                        Log.i(TAG, "HttpServer ---------request-----invalid---");
                        closeSockets();
                        return;
                    }

                    // send response and data to player
                    mLastRequestTime = System.currentTimeMillis();
                    Log.i(TAG, "HttpServer ---------response--------" + mMediaFilePath);
                    // The path in the request is not used; the file set by the last getLocalURL
                    // call is served.
                    final String fileName = mMediaFilePath;
                    boolean bMediaFileExists = false;
                    synchronized (mLibFSShell) {
                        bMediaFileExists = mLibFSShell.SFFileExists(mMediaFilePath);
                    }
                    // A missing file, or an unknown extension for which getContentType returns an
                    // empty type, closes the connection without sending a response.
                    if (!bMediaFileExists) {
                        closeSockets();
                        return;
                    }
                    ContentType cType = getContentType(fileName);
                    if (cType.sType == "") {
                        closeSockets();
                        return;
                    }

                    // requested length
                    long bytesToSend = mRequest._rangeLength;

                    // real file size
                    if (mMediaFileSize == 0) {
                        // Read once per file and kept in the outer field, so later connections
                        // skip this call until getLocalURL resets it; a file that really has size
                        // 0 is queried every time.
                        synchronized (mLibFSShell) {
                            mMediaFileSize = mLibFSShell.SFGetFileSize(mMediaFilePath);
                        }
                    }
                    long realFileSize = mMediaFileSize;
                    // check bytesToSend
                    if (bytesToSend <= -1) {
                        // A length of -1 or less runs to the end of the file: a start of 200 on a
                        // 1000-byte file gives 800 bytes.
                        bytesToSend = realFileSize - mRequest._rangeBeginOffset;
                    }

                    String headers;
                    // A start at or past the end, e.g. 1000 on a 1000-byte file, gets 416 with the
                    // total size in Content-Range and an empty body, and the connection closes.
                    if (mRequest._rangeBeginOffset >= realFileSize) {
                        // 416 Requested Range Not Satisfiable
                        headers = "HTTP/1.1 416 Requested Range Not Satisfiable\r\n" + // error info
                            "Server: LornedorHttpServer\r\n" + // server info
                            "Content-Type: " + cType.sType + "\r\n" + // file type
                            "Content-Range: bytes */" + realFileSize + "\r\n" + // file size
                            "Content-Length: 0\r\n\r\n"; // no body

                        // The parser returns the bytes to send in _body and, optionally, further
                        // bytes in _other, which are written after it.
                        httpResponse = parser.getProxyResponse(headers.getBytes(), headers.length());
                        if (httpResponse != null) {
                            sendToMP(httpResponse._body);
                            if (httpResponse._other != null) {
                                sendToMP(httpResponse._other);
                            }
                        }
                        closeSockets();
                        return;
                    } else {
                        // adjust bytesToSend
                        long bytesLeftInFile = realFileSize - mRequest._rangeBeginOffset;
                        // Example: a start of 900 with length 500 on a 1000-byte file leaves 100
                        // bytes, so the header says bytes 900-999/1000 and Content-Length 100.
                        if (bytesLeftInFile < bytesToSend) {
                            bytesToSend = bytesLeftInFile;
                        }

                        // 206 Partial Content
                        headers = "HTTP/1.1 206 Partial Content\r\n" + // 206 Partial Content
                            "Server: LornedorHttpServer\r\n" + // server info
                            "Accept-Ranges: bytes\r\n" + // support range
                            "Content-Type: " + cType.sType + "\r\n" + // file type
                            "Content-Range: bytes " + mRequest._rangeBeginOffset + "-" +  (mRequest._rangeBeginOffset + bytesToSend - 1) + "/" + realFileSize + "\r\n" + // send range
                            "Content-Length: " + bytesToSend + "\r\n"; // content length
                    }

                    // The blank line ends the header block and must precede the body.
                    headers += "\r\n";

                    // A null response sends nothing and drops the connection; otherwise the
                    // headers go out first, then the file bytes, then any _other bytes.
                    httpResponse = parser.getProxyResponse(headers.getBytes(), headers.length());
                    if (httpResponse != null) {
                        sendToMP(httpResponse._body);
                    } else {
                        closeSockets();
                        return;
                    }

                    long rangeBegin = mRequest._rangeBeginOffset;
                    long length = bytesToSend;
                    String path = mMediaFilePath;

                    // send data.
                    Log.i(TAG, "HttpServer ---------response content--------");
                    // Streams the range straight from the FS shell; the headers have already
                    // promised bytesToSend bytes.
                    sendFSBufferToMP(path, rangeBegin, length);
                    // send HttpResponse _other data
                    if (httpResponse._other != null) {
                        sendToMP(httpResponse._other);
                    }

                    Log.i(TAG, "HttpServer ---------response OK--------");
                    
                } catch (Exception e) {

                    Log.e(TAG, "HttpServer Run error " + e.toString());
                    Log.e(TAG, getExceptionMessage(e));

                    closeSockets();
                }

                // One request per connection: the socket is closed after every response, even when
                // the catch above has already closed it.
                closeSockets();
            } finally {
                // Cleared in finally, so the wait in stopServer ends even if run throws.
                mIsBusy = false;
            }
        }

        /**
         * Opens or reuses the file handle, seeks to rangeBegin and copies up to length bytes in 64
         * KB reads, returning the count sent. It stops early when the FS shell returns 0 or -1 or
         * the socket has been nulled. On an exception it closes the handle and returns what was
         * sent before it.
         */
        public long sendFSBufferToMP(final String path, final long rangeBegin, final long length) {
            byte[] bytes = new byte[64 * 1024];
            int fileHandle = 0;

            int bytes_read = 0;
            long bytes_sent = 0;
            // open file, reusing the handle of the last file
            if (mLastFSFileHandle == 0 || !mLastFSFileName.toUpperCase(Locale.ENGLISH).equals(path.toUpperCase(Locale.ENGLISH))) {
                synchronized (mLibFSShell) {
                    mLastFSFileHandle = mLibFSShell.SFOpen(path);
                    mLastFSFileName = path;
                    mLastFSFileSize = mLibFSShell.SFGetSize(mLastFSFileHandle);
                }
            }
            fileHandle = mLastFSFileHandle;
            // A handle of -1 from SFOpen is treated as a missing file, and nothing is sent.
            if (fileHandle == -1) {
                Log.i(TAG, ">>>不存在文件");
                return 0;
            }
            final long fileSize = mLastFSFileSize;
            // A start equal to the size passes this check and reads nothing; run already answers
            // that case with 416.
            if (rangeBegin > fileSize) {
                Log.i(TAG, ">>>不读取文件 range:" + rangeBegin + ",buffer:" + fileSize);
                return 0;
            }

            try {
                synchronized (mLibFSShell) {
                    // A start of zero or below seeks to offset 0.
                    if (rangeBegin > 0) {
                        mLibFSShell.SFSeek(fileHandle, rangeBegin, 0);
                    } else {
                        mLibFSShell.SFSeek(fileHandle, 0, 0);
                    }
                }
                
                Log.i(TAG, ">>>sckPlayer -> send buffer");
                do {
                    synchronized (mLibFSShell) {
                        bytes_read = mLibFSShell.SFRead(fileHandle, bytes); // bytes_read 为真实读取到的字节长度
                    }

                    if (bytes_read == -1 || bytes_read == 0) {
                        break;
                    }

                    Log.i(TAG, ">>>sckPlayer -> write buffer bytes_read=" + bytes_read);
                    if (sckPlayer == null) {
                        break;
                    }

                    if (sckPlayer.isConnected() && !sckPlayer.isClosed() && !sckPlayer.isOutputShutdown()) {
                        // do not send past the requested length
                        long bytesleft = length - bytes_sent;
                        // Trims the last chunk. With length 100000, the first read of 65536 is
                        // sent whole; the second read of 65536 finds only 34464 left and sends
                        // just that, which makes bytes_sent 100000 and ends the loop.
                        if (bytesleft > bytes_read) {
                            sckPlayer.getOutputStream().write(bytes, 0, bytes_read);
                        } else {
                            // bytesleft is no larger than bytes_read in this branch, so it fits in
                            // an int; a zero or negative value writes nothing.
                            bytes_read = (int) bytesleft;
                            if (bytes_read > 0) {
                                sckPlayer.getOutputStream().write(bytes, 0, bytes_read);
                            }
                        }

                        sckPlayer.getOutputStream().flush();
                    }

                    bytes_sent += bytes_read;

                    Log.i(TAG, ">>>sckPlayer -> write buffer size=" + bytes_sent + " length=" + length);
                } while (bytes_sent < length);

                Log.i(TAG, ">>>sckPlayer -> Finish buffer");
                return bytes_sent;

            } catch (Exception e) {
                // the handle is only closed here on failure; otherwise closeSockets releases it
                try {
                    synchronized (mLibFSShell) {
                        mLibFSShell.SFClose(fileHandle);
                    }
                    // The cache is cleared only if it still refers to this handle, so closeSockets
                    // does not close it a second time.
                    if (mLastFSFileHandle == fileHandle) {
                        mLastFSFileHandle = 0;
                    }
                } catch (Exception e1) {
                }
            }

            return bytes_sent;
        }

        /**
         * Writes the first count bytes and flushes at once; each step is skipped if the socket has
         * been closed and nulled.
         */
        public void sendToMP(byte[] buf, int count) throws IOException {

            if(sckPlayer != null) {
                sckPlayer.getOutputStream().write(buf, 0, count);
            }
            if(sckPlayer != null) {
                sckPlayer.getOutputStream().flush();
            }

        }

        /**
         * An empty array returns without touching the socket; otherwise the whole array is written
         * and flushed.
         */
        public void sendToMP(byte[] buf) throws IOException {

            if (buf.length == 0) return;

            if(sckPlayer != null) {
                sckPlayer.getOutputStream().write(buf);
            }
            if(sckPlayer != null) {
                sckPlayer.getOutputStream().flush();
            }
        }

    }

    /**
     * Result of getContentType: sType is the MIME type sent as Content-Type, and it is empty when
     * the extension is unknown.
     */
    public class ContentType {
        String sType;
        int nClass; // 0. misc; 1. audio; 2. video
    }

    /**
     * Maps a file name to a MIME type and class by its lowercased suffix, e.g. "Clip.MP4" gives
     * video/mpeg4 with class 2. No listed suffix ends with another listed suffix, so the order of
     * the tests does not change the result. A name ending in a bare dot gets "application/x-". An
     * unknown suffix gives "" with class 0, which makes run drop the request.
     */
    public ContentType getContentType(final String fileName) {
        ContentType type = new ContentType();
        type.sType = "";
        type.nClass = 0;
    	if(fileName.toLowerCase().endsWith(".")) { type.sType = "application/x-"; type.nClass = 0; }
    	else if(fileName.toLowerCase().endsWith(".*")) { type.sType = "application/octet-stream"; type.nClass = 0; }
    	else if(fileName.toLowerCase().endsWith(".pdf")) { type.sType = "application/pdf"; type.nClass = 0; } // PDF
    	else if(fileName.toLowerCase().endsWith(".zip")) { type.sType = "application/zip"; type.nClass = 0; } // ZIP
    	else if(fileName.toLowerCase().endsWith(".gzip")) { type.sType = "application/gzip"; type.nClass = 0; } // GZIP
    	else if(fileName.toLowerCase().endsWith(".xls")) { type.sType = "application/x-xls"; type.nClass = 0; } // Excel
    	
    	else if(fileName.toLowerCase().endsWith(".acp")) { type.sType = "audio/x-mei-aac"; type.nClass = 1; } // AAC
    	else if(fileName.toLowerCase().endsWith(".au")) { type.sType = "audio/basic"; type.nClass = 1; } // au format
    	else if(fileName.toLowerCase().endsWith(".m3u")) { type.sType = "audio/mpegurl"; type.nClass = 1; } // audio playlist
    	else if(fileName.toLowerCase().endsWith(".midi")) { type.sType = "audio/mid"; type.nClass = 1; } // MIDI .midi
    	else if(fileName.toLowerCase().endsWith(".mid")) { type.sType = "audio/mid"; type.nClass = 1; } // MIDI .mid
    	else if(fileName.toLowerCase().endsWith(".mp1")) { type.sType = "audio/mp1"; type.nClass = 1; } // MPEG audio mp1
    	else if(fileName.toLowerCase().endsWith(".mp2")) { type.sType = "audio/mp2"; type.nClass = 1; } // MPEG audio mp2
    	else if(fileName.toLowerCase().endsWith(".mp3")) { type.sType = "audio/mp3"; type.nClass = 1; } // MP3
    	else if(fileName.toLowerCase().endsWith(".mnd")) { type.sType = "audio/x-musicnet-download"; type.nClass = 1; } // MusicNet download
    	else if(fileName.toLowerCase().endsWith(".mns")) { type.sType = "audio/x-musicnet-stream"; type.nClass = 1; } // MusicNet stream
    	else if(fileName.toLowerCase().endsWith(".mpga")) { type.sType = "audio/rn-mpeg"; type.nClass = 1; } // MPEG audio
    	else if(fileName.toLowerCase().endsWith(".ram")) { type.sType = "audio/x-pn-realaudio"; type.nClass = 1; } // RealAudio
    	else if(fileName.toLowerCase().endsWith(".rmi")) { type.sType = "audio/mid"; type.nClass = 1; } // MIDI
    	else if(fileName.toLowerCase().endsWith(".snd")) { type.sType = "audio/basic"; type.nClass = 1; } // au format for UNIX
    	else if(fileName.toLowerCase().endsWith(".wav")) { type.sType = "audio/wav"; type.nClass = 1; } // WAV
    	else if(fileName.toLowerCase().endsWith(".wax")) { type.sType = "audio/x-ms-wax"; type.nClass = 1; } // Windows Media audio redirector
    	else if(fileName.toLowerCase().endsWith(".wma")) { type.sType = "audio/x-ms-wma"; type.nClass = 1; } // Windows Media audio
    	else if(fileName.toLowerCase().endsWith(".ogg")) { type.sType = "application/ogg"; type.nClass = 1; } // Ogg
    	
    	else if(fileName.toLowerCase().endsWith(".asf")) { type.sType = "video/x-ms-asf"; type.nClass = 2; } // Microsoft advanced streaming format  . asf
    	else if(fileName.toLowerCase().endsWith(".asx")) { type.sType = "video/x-ms-asf"; type.nClass = 2; } // ASF redirector
    	else if(fileName.toLowerCase().endsWith(".avi")) { type.sType = "video/avi"; type.nClass = 2; } // AVI
    	else if(fileName.toLowerCase().endsWith(".m1v")) { type.sType = "video/x-mpeg"; type.nClass = 2; } // MPEG video
    	else if(fileName.toLowerCase().endsWith(".m2v")) { type.sType = "video/x-mpeg"; type.nClass = 2; } // MPEG video
    	else if(fileName.toLowerCase().endsWith(".m4e")) { type.sType = "video/mpeg4"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".movie")) { type.sType = "video/x-sgi-movie"; type.nClass = 2; } // SGI movie
    	else if(fileName.toLowerCase().endsWith(".mp2v")) { type.sType = "video/mpeg"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".mp4")) { type.sType = "video/mpeg4"; type.nClass = 2; } // MPEG-4
    	else if(fileName.toLowerCase().endsWith(".mpa")) { type.sType = "video/x-mpg"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".mpe")) { type.sType = "video/x-mpeg"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".mpg")) { type.sType = "video/mpg"; type.nClass = 2; } // MPEG  .MPEG .MPG
    	else if(fileName.toLowerCase().endsWith(".mpeg")) { type.sType = "video/mpg"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".mps")) { type.sType = "video/x-mpeg"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".mpv")) { type.sType = "video/mpg"; type.nClass = 2; }
    	else if(fileName.toLowerCase().endsWith(".mpv2")) { type.sType = "video/mpeg"; type.nClass = 2; } // MPEG
    	else if(fileName.toLowerCase().endsWith(".wm")) { type.sType = "video/x-ms-wm"; type.nClass = 2; } // Windows Media
    	else if(fileName.toLowerCase().endsWith(".wmv")) { type.sType = "video/x-ms-wmv"; type.nClass = 2; } // Windows Media video
    	else if(fileName.toLowerCase().endsWith(".wmx")) { type.sType = "video/x-ms-wmx"; type.nClass = 2; } // Windows Media redirector
    	else if(fileName.toLowerCase().endsWith(".wvx")) { type.sType = "video/x-ms-wvx"; type.nClass = 2; } // Windows Media video redirector
    	else {type.sType = "";type.nClass = 0;}
        
        return type;
    }

    /**
     * Builds one line per stack frame: class.method, two spaces, the line number and "line",
     * ending in CRLF, e.g. "a.B.c  42line"; an empty trace gives "".
     */
    public static String getExceptionMessage(Exception e) {
        StackTraceElement[] ste = e.getStackTrace();
        String result = "";
        for (int i = 0; i < ste.length; i++) {
            result += ste[i].getClassName() + "." + ste[i].getMethodName() + "  " + ste[i].getLineNumber() + "line\r\n";
        }
        return result;
    }

}
