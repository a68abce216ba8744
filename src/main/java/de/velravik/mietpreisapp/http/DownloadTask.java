/*
 * Runs HTTP GET and POST requests on an AsyncTask and reports back to one DownloadListener on the
 * UI thread. Each start method builds a fresh HTTPTask and hands it the caller's object, the body
 * data or target file, and the shared header map, then executes it with the URL. Only the most
 * recent task is kept, and that is the one stopDownload cancels. In the background,
 * sendHttpRequest either streams the body to a file, optionally resuming through a Range header,
 * or collects it in memory and decodes it with the response charset. onPostExecute then calls
 * downloadFinished for a 2xx status with no exception, and downloadError otherwise.
 */
package de.velravik.mietpreisapp.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import de.velravik.android.api.http.HttpStatisticsManager;
import de.velravik.mietpreisapp.util.FileUtils;
import de.velravik.mietpreisapp.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Asyncron download (own Thread)
 */
public class DownloadTask {

    /**
     * httpStatus and exceptionOccurred belong to this instance, not to a task. A second download
     * started while one runs shares and overwrites them.
     */
    private DownloadListener downloadListener = null;
    /**
     * onPostExecute reads this to choose between finished and error. Each request overwrites the
     * starting 500 with its own value.
     */
    private int httpStatus = 500;
    /**
     * 8 KiB, used both as the buffered stream size and as the chunk size of the file read loop.
     */
    private final int MAX_BUFFER_SIZE = 8 * 1024;
    /**
     * In milliseconds, and applied as both the connect and the read timeout. The default is 15
     * seconds.
     */
    private int downloadTimeout = 1000 * 15;
    /**
     * Set by any exception caught in the background. onPostExecute reports an error when this is
     * set, even if the status is 2xx.
     */
    private boolean exceptionOccurred = false;
    /**
     * Static, so one flag is shared by every DownloadTask in the process.
     */
    private static boolean sslInit = false;

    /**
     * Holds only the most recently started task.
     */
    private HTTPTask task = null;
    /**
     * The running task reads this field directly when it reaches the file branch.
     */
    private boolean doResume = false;
    /**
     * Each task gets a reference to this map, not its own copy. Headers added afterwards therefore
     * also reach any task that has not yet sent them.
     */
    private Map<String, String> headerMap = new HashMap<String, String>();

    public DownloadTask(DownloadListener downloadListener) {
            this.downloadListener = downloadListener;
            // This is a JVM-wide system property, so it applies to every HttpURLConnection in the
            // process, not only to this instance.
            System.setProperty("http.keepAlive", "false"); // keine Wiederverwendung von Verbindungen
    }

    /**
     * Only sets the static flag on the first call; every later call does nothing.
     */
    public static void initSSL(Context context) {
            if (!sslInit) {
                    sslInit = true;
            }
    }

    /**
     * A repeated key replaces the earlier value. Headers stay in the map for every later request
     * made by this instance.
     */
    public void addHeader(String key, String value) {
            headerMap.put(key, value);
    }

    public void setDownloadTimeout(int timeout) {
            downloadTimeout = timeout;
    }

    /**
     * Passes null as the object, so the listener callbacks receive null as their second argument.
     */
    public void startDownload(String urlString) {
            startDownload(null, urlString);
    }

    public void startDownload(Object context, String urlString) {
            task = new HTTPTask();
            task.setObject(context);
            task.addHeaders(headerMap);
            task.execute(urlString);
    }

    /**
     * Writes the response body to fileName. The result string passed to downloadFinished is then
     * null.
     */
    public void startDownload(Object context, String urlString, String fileName) {
            task = new HTTPTask();
            task.setDownloadPath(fileName);
            task.addHeaders(headerMap);
            task.execute(urlString);
    }

    /**
     * Sends postData form-encoded as a POST body; fillPostData builds it.
     */
    public void sendPost(Object context, String urlString, Map<String, String> postData) {
            task = new HTTPTask();
            task.setObject(context);
            task.setPostData(postData);
            task.addHeaders(headerMap);
            task.execute(urlString);
    }

    /**
     * Sends the bytes unchanged as the POST body. No Content-Type header is set here.
     */
    public void sendPostRaw(Object context, String urlString, byte[] postData) {
            task = new HTTPTask();
            task.setObject(context);
            task.setPostDataRaw(postData);
            task.addHeaders(headerMap);
            task.execute(urlString);
    }

    /**
     * Uses the multipart subclass. Its fillPostData override never reads postData; it sends the
     * image and the user text instead.
     */
    public void sendAccessPost(Object context, String urlString, Map<String, String> postData, Bitmap image, String userText) {
            task = new HTTPAccessDownloadTask(image, userText);
            task.setObject(context);
            task.setPostData(postData);
            task.addHeaders(headerMap);
            task.execute(urlString);
    }

    public void setResumeDownload(boolean bDoResume) {
            doResume = bDoResume;
    }

    /**
     * The file loop checks isCancelled after each chunk. A cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so the listener gets neither downloadFinished nor downloadError.
     */
    public void stopDownload() {
            if (task != null) {
                    task.cancel(true);
            }
    }

    /**
     * Handles one request per instance, because an AsyncTask can execute only once. It takes the
     * URL string, publishes Long pairs of bytes read and total length, and returns the body as a
     * String.
     */
    private class HTTPTask extends AsyncTask<String, Long, String> {

            /**
             * The caller's object, handed back untouched in the listener callbacks.
             */
            private Object data = null;

            /**
             * When set, the response goes into this file and the result string stays null.
             */
            private String downloadPath = null;
            /**
             * Takes precedence over postDataRaw when both are set.
             */
            private Map<String, String> postData = null;
            private byte[] postDataRaw = null;
            private Map<String, String> headers = null;

            public void setDownloadPath(String path) {
                    downloadPath = path;
            }

            public void setObject(Object object) {
                    data = object;
            }

            public void setPostData(Map<String, String> data) {
                    postData = data;
            }

            public void setPostDataRaw(byte[] data) {
                    postDataRaw = data;
            }

            public void addHeaders(Map<String, String> headers) {
                    this.headers = headers;
            }

            @Override
            protected void onPreExecute() {
                    // Runs on the UI thread before doInBackground. The if guards the call below
                    // it, despite the blank line between them.
                    if(downloadListener != null)

                    downloadListener.downloadStarted();
            }

            @Override
            protected String doInBackground(String... strings) {
                    // Names the worker thread after the URL, so it can be recognised in thread
                    // dumps.
                    Thread.currentThread().setName("HTTPTask "+strings[0]);

                    return this.sendHttpRequest(strings[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                    boolean statusOk = false;
                    // Integer division maps every status from 200 to 299 onto 2, so any 2xx status
                    // counts as success.
                    if ((httpStatus / 100) == 2)
                            statusOk = true;

                    if (downloadListener != null)
                            if (statusOk && !exceptionOccurred)
                                    downloadListener.downloadFinished(result, data);
                            else
                                    downloadListener.downloadError(httpStatus, data);
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                    // progress[1] is -1 when the server sent no Content-Length that could be
                    // parsed.
                    if (downloadListener != null)
                            downloadListener.downloadProgress(progress[0], progress[1]);
            }

            /**
             * Example: "application/xml+kml; charset=utf-8" splits into two parts. The second,
             * trimmed to "charset=utf-8", matches regardless of case and yields "utf-8". A null
             * type, or one with no charset parameter, gives null. If several charset parameters
             * appear, the last one wins.
             */
            private String getEncoding(String contentType) {
                    // contentType ist z.B. application/xml+kml; charset=utf-8
                    if (contentType == null)
                            return null;
                    String charSet = null;
                    for (String param : contentType.split(";")) {
                            param = param.trim();
                            if (param.toLowerCase().startsWith("charset="))
                                    charSet = param.substring("charset=".length());
                    }
                    return charSet;
            }

            /**
             * Returns the decoded body only in the in-memory branch with status 200. The file
             * branch, the early exits and the exceptions all return null, so callers rely on
             * httpStatus and exceptionOccurred. The method synchronizes on the task instance.
             */
            private synchronized String sendHttpRequest(String urlString) {
                    String result = null;
                    long bytesReadCount = 0;
                    long nLengthOfHttpFile = -1;
                    // Reset for each request, because the flag lives on the outer instance.
                    exceptionOccurred = false;
                    HttpURLConnection urlConn = null;
                    RandomAccessFile outputFile = null;
                    try {
                            long startTime = System.currentTimeMillis();
                            int headerByteCount = 0;

                            HttpStatisticsManager.logRequestStart(urlString);
                            // Set before any response is read, so an exception or an early return
                            // before getResponseCode still ends as a non-2xx error.
                            httpStatus = 404;
                            URL url = new URL(urlString);
                            urlConn = (HttpURLConnection) url.openConnection();
                            // Gives up with status 404 and a null result.
                            if (urlConn == null) {
                                    HttpStatisticsManager.logRequest(urlString, false);
                                    return result;
                            }
                            if (headers != null) {
                                    Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator();
                                    while (it.hasNext()) {
                                            Map.Entry<String, String> m = it.next();
                                            String sKey = m.getKey();
                                            String sValue = m.getValue();
                                            headerByteCount += sKey.length();
                                            // Each header counts as key length plus value length
                                            // plus 4. For example, "Accept" with "text/html" gives
                                            // 6 + 9 + 4 = 19. These are character counts, not byte
                                            // counts.
                                            headerByteCount += sValue.length() + 2 + 2;
                                            Log.d("DownloadTask", "header key: " + sKey);
                                            urlConn.setRequestProperty(sKey, sValue);
                                    }
                            }
                            HttpStatisticsManager.logHeaderBytes(urlString, headerByteCount);
                            urlConn.setConnectTimeout(downloadTimeout);
                            urlConn.setReadTimeout(downloadTimeout);
                            // Either writes a POST body or, for a plain GET, connects. In the file
                            // branch this first connection is used only to read Content-Length.
                            fillPostData(urlConn, urlString);    
                            HttpStatisticsManager.logConnectionReadDelay(urlString, System.currentTimeMillis() - startTime);

                            BufferedInputStream stream = null;
                            BufferedOutputStream out = null;
                            ByteArrayOutputStream bytes = null;

                            if (downloadPath != null) {
                                    long seekPosition = 0;
                                    // Without resume the old file is deleted, so its length below
                                    // is 0 and writing starts at the beginning.
                                    if (!doResume)
                                            FileUtils.deleteFile(new File(downloadPath));
                                    outputFile = new RandomAccessFile(downloadPath, "rw");
                                    // The existing file length becomes both the write position and
                                    // the offset to request. For example, 4096 bytes on disk lead
                                    // to "Range: bytes=4096-".
                                    seekPosition = outputFile.length();
                                    outputFile.seek(seekPosition);
                                    bytesReadCount = seekPosition;
                                    nLengthOfHttpFile = -1;
                                    try {
                                            // A missing header passes null to parseLong, which
                                            // throws NumberFormatException; the length then stays
                                            // -1.
                                            nLengthOfHttpFile = Long.parseLong(urlConn.getHeaderField("Content-Length"));
                                    }
                                    catch (NumberFormatException e) {
                                    }
                                    if (doResume) {
                                            if (nLengthOfHttpFile == -1)
                                                    return result; // bei Resume muss ContentLength bekannt sein
                                            if (nLengthOfHttpFile == seekPosition) {
                                                    httpStatus = 200; // Only Info for outside
                                                    return result;    // File is therefore complete !!
                                            }
                                    }
                                    // A second connection is opened because request properties
                                    // such as Range cannot be set on a connection that is already
                                    // connected.
                                    urlConn.disconnect();
                                    urlConn = (HttpURLConnection) url.openConnection();
                                    if (urlConn == null)
                                            return result;
                                    urlConn.setConnectTimeout(downloadTimeout);
                                    urlConn.setReadTimeout(downloadTimeout);
                                    // The same headers are set again, but this time they are not
                                    // counted into the header statistics.
                                    if (headers != null) {
                                            for (Map.Entry<String, String> m : headers.entrySet())
                                                    urlConn.setRequestProperty(m.getKey(), m.getValue());
                                    }
                                    if (doResume) {
                                            String requestString = "bytes=" + bytesReadCount + "-";
                                            urlConn.setRequestProperty("Range", requestString);
                                    }
                                    urlConn.connect();
                                    httpStatus = urlConn.getResponseCode();
                                    // Any status outside 2xx, such as 404, ends here with a null
                                    // result. A 206 Partial Content reply passes.
                                    if ((httpStatus / 100) != 2) { // Anfrage war nicht OK
                                                    return result;
                                    }
                                    if (httpStatus == HttpURLConnection.HTTP_OK && bytesReadCount > 0) {
                                            // The server ignored the Range and sends the whole
                                            // file, which replaces the part on disk.
                                            outputFile.setLength(0);
                                            bytesReadCount = 0;
                                    }
                                    stream = new BufferedInputStream(urlConn.getInputStream(), MAX_BUFFER_SIZE);
                                    try {
                                                    byte[] buffer = new byte[MAX_BUFFER_SIZE];
                                                    int readCount = 0;
                                                    // Each chunk is written before the cancel check, so
                                                    // after a cancel the last chunk is in the file but
                                                    // not in the byte count or the progress.
                                                    while ((readCount = stream.read(buffer)) != -1) {
                                                            outputFile.write(buffer, 0, readCount);
                                                            if (isCancelled()) // User-interruption
                                                                    break;
                                                            bytesReadCount += readCount;
                                                            // Called on the worker thread; AsyncTask delivers it
                                                            // to onProgressUpdate on the UI thread.
                                                            publishProgress(bytesReadCount, nLengthOfHttpFile);
                                                    }
                                            }
                                            catch(Exception e) {
                                                // The bytes already written stay in the file, so a
                                                // later download with resume enabled continues from
                                                // its length.
                                                exceptionOccurred = true;
                                                    e.printStackTrace();
                                            }
                                            // Returns null; the content is in the file.
                                            return result;
                            }
                            else {
                                    // This branch accepts only exactly 200, while the file branch
                                    // accepts any 2xx status.
                                    httpStatus = urlConn.getResponseCode();      // change Status According to Result
                                    if (httpStatus !=  HttpURLConnection.HTTP_OK) { // Anfrage war nicht OK
                                            HttpStatisticsManager.logRequest(urlString,false);
                                            return result;
                                    }
                                    stream = new BufferedInputStream(urlConn.getInputStream(), MAX_BUFFER_SIZE);
                                    HttpStatisticsManager.logRequest(urlString,true);
                                    bytes = new ByteArrayOutputStream();
                                    out = new BufferedOutputStream(bytes, MAX_BUFFER_SIZE);
                            }

                            if (out != null) {
                                    // URL Verbindung lesen
                                    int contentLength = StreamUtils.copy(stream, out);
                                    // Without flush, up to 8 KiB still held by the
                                    // BufferedOutputStream would be missing from the byte array.
                                    out.flush();
                                    HttpStatisticsManager.logBytes(urlString, contentLength);
                                    // Get the charSet string from the contentType (arrives in format mimeType; *charSet=xyz)
                                    String charSet = getEncoding(urlConn.getContentType());
                                    // An unknown charset name makes toString throw
                                    // UnsupportedEncodingException, which the outer catch reports
                                    // as an error. With no charset the platform default is used.
                                    if (charSet != null)
                                            result = bytes.toString(charSet);
                                    else
                                            result = bytes.toString();
                                    return result;
                            }

                    }
                    catch (Exception ex) {
                            // Covers malformed URLs, timeouts and I/O errors alike. onPostExecute
                            // then reports downloadError with whatever httpStatus had been
                            // reached.
                            exceptionOccurred = true;
                            ex.printStackTrace();
                    }
                    finally {
                            // Runs on every return path, the early ones included, so the
                            // connection and the output file are released.
                            if (urlConn != null)
                               urlConn.disconnect();
                            StreamUtils.closeStream(outputFile);
                    }
                    return result;
            }

            /**
             * Must run before any response data is read, because it either sends the POST body or
             * connects for a GET.
             */
            protected void fillPostData(HttpURLConnection urlConn, String urlString) throws UnsupportedEncodingException, ProtocolException, IOException  {
                    if (postData != null) {
                            String postString = "";
                            // Builds key=value pairs joined by "&" in the map's iteration order.
                            // Only values are URL-encoded, so {a: "x y"} gives "a=x+y" while keys
                            // go in as they are.
                            for (String key : postData.keySet()) {
                                    if (postString.length() != 0)
                                            postString += "&";
                                    String value = postData.get(key);
                                    postString += key + "=" + URLEncoder.encode(value, "UTF-8");
                            }
                            byte[] postByte = postString.getBytes();
                            urlConn.setDoOutput(true);
                            urlConn.setRequestMethod("POST");
                            // Fixing the length before writing sends a Content-Length header and
                            // streams the body without the connection buffering it all first.
                            urlConn.setFixedLengthStreamingMode(postByte.length);
                            HttpStatisticsManager.logBytes(urlString, postByte.length);
                            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                            wr.write(postByte, 0, postByte.length);
                            wr.flush();
                            wr.close();
                            postData = null;
                    }
                    else if (postDataRaw != null) {
                            byte[] postByte = postDataRaw;
                            urlConn.setDoOutput(true);
                            urlConn.setRequestMethod("POST");
                            urlConn.setFixedLengthStreamingMode(postByte.length);
                            HttpStatisticsManager.logBytes(urlString, postByte.length);
                            DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                            wr.write(postByte, 0, postByte.length);
                            wr.flush();
                            wr.close();
                            postData = null;
                    }
                    else {
                        // A plain GET: this only opens the connection and sends no body.
                        urlConn.connect();
                    }
            }
    }

    /**
     * Sends a multipart/form-data POST with three parts: the bitmap as an upload file, the user
     * text as "message", and a fixed "submit" field.
     */
    private class HTTPAccessDownloadTask extends HTTPTask {

            private Bitmap mImage;
            private String mUserText;

            public HTTPAccessDownloadTask(Bitmap image, String userText) {
                    super();
                    mImage = image;
                    mUserText = userText;
            }

            protected void fillPostData(HttpURLConnection urlConn, String urlString) throws UnsupportedEncodingException, ProtocolException, IOException {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Encodes the bitmap as PNG. The quality value 100 has no effect for PNG,
                    // which is lossless.
                    mImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    // The delimiter lines in the body must stay consistent with the boundary in
                    // the Content-Type header below, or the server cannot split the parts.
                    String postStringPrefix = "-----------------------------9783473711949462965466050476" + "\r\n"
                                    + "Content-Disposition: form-data; name=\"uploadFile\"; filename=\"Icon_WebNavi.jpg\"" + "\r\n"
                                    + "Content-Type: image/png" + "\r\n"
                                    + "\r\n";

                    // The user text is inserted as it is, without escaping. A null text becomes
                    // the four characters "null".
                    String postStringSuffix = "\r\n"
                                    + "-----------------------------9783473711949462965466050476" + "\r\n"
                                    + "Content-Disposition: form-data; name=\"message\"" + "\r\n"
                                    + "\r\n"
                                    + mUserText + "\r\n"
                                    + "-----------------------------9783473711949462965466050476" + "\r\n"
                                    + "Content-Disposition: form-data; name=\"submit\"" + "\r\n"
                                    + "\r\n"
                                    + "Submit" + "\r\n"
                                    + "-----------------------------9783473711949462965466050476--" + "\r\n";

                    // postString hat als länge prefix-size + bytearray-size + suffix-size
                    byte[] postBytePrefix = postStringPrefix.getBytes("UTF-8");
                    byte[] postByteSuffix = postStringSuffix.getBytes("UTF-8");

                    urlConn.setDoOutput(true);
                    urlConn.setRequestMethod("POST");
                    urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=---------------------------9783473711949462965466050476");

                    // Example: a 150-byte prefix, a 2000-byte PNG and a 300-byte suffix give a
                    // fixed length of 2450. The bytes written below must match that total exactly,
                    // or the output stream throws.
                    int postDataLength = postBytePrefix.length + postByteSuffix.length + byteArray.length;
                    urlConn.setFixedLengthStreamingMode(postDataLength);
                    DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
                    wr.write(postBytePrefix, 0, postBytePrefix.length);
                    // send bytearray
                    wr.write(byteArray, 0, byteArray.length);
                    // send suffix
                    wr.write(postByteSuffix, 0, postByteSuffix.length);
                    wr.flush();
                    wr.close();
            }
    }

    /**
     * Null key managers mean no client certificate is offered. Any failure during setup leaves the
     * result null.
     */
    private static SSLSocketFactory defaultSslSocketFactory(Context context) {
            SSLSocketFactory sslFactory = null;
            // Uses the platform's default trust managers
            try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new SecureRandom());
                    sslFactory = sc.getSocketFactory();
            }
            catch (Exception e) {
            }
            return sslFactory;
    }
}
