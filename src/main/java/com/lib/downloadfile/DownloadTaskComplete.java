package com.lib.downloadfile;

/**
 * Receives the end state of a DownloadFileTask: 1 done, 3 interrupted.
 */
public interface DownloadTaskComplete {
    void download_process_finish(int status);
}
