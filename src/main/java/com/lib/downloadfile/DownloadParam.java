/*
 * Holds one file's download URL and its target folder; both stay null until their setters run.
 */
package com.lib.downloadfile;

public class DownloadParam {
    private String url;
    private String folder;
    
    public void set_url(String value) {
	this.url = value;
    }
    public void set_folder(String value) {
	this.folder = value;
    }
    public String get_url() { return this.url; }
    public String get_folder() { return this.folder; }
    
}
