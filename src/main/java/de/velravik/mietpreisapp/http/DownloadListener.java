/*
 * Receives a download's start, its byte progress, and then either the result or the HTTP error
 * status.
 */
package de.velravik.mietpreisapp.http;

public interface DownloadListener {
    void downloadStarted();
    void downloadProgress(long bytesRead, long bytesLength);
    void downloadFinished(String result, Object obj);
    void downloadError(int status, Object obj);
}
