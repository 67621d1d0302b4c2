package com.lib.downloadfile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lib.customtools.R;
import com.lib.logger.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads each DownloadParam in turn into its folder, named after the URL's last path segment.
 * With is_progress set, it shows a non-cancelable dialog with its own stop control.
 */
public class DownloadFileTask extends AsyncTask<String, String, Integer> {
    
    // Download result statuses
    private int DOWNLOAD_STATUS_OK = 1;
    private int DOWNLOAD_STATUS_PART = 2;
    private int DOWNLOAD_STATUS_INTERRUPT = 3;
    private int DOWNLOAD_STATUS_FAIL = 4;
    
    // Log tag
    private static final String Tag = "DownloadApkTask";

    // URLs and target folders of files to download
    private ArrayList<DownloadParam> urls;

    private String progress_caption; // ProgressBar caption
    private Context context;
    private ProgressDialog progressDialog;
    private ProgressBar custom_progress;
    private boolean is_progress;
    private TextView custom_message;
    private boolean is_cancel_task; // If process cancelled
    private Activity activity; // Activity used to measure the visible window
    private int do_if_exist; // If file exist
    public DownloadTaskComplete delegate = null; // Receives the download result
    
    // If file exist flags
    private int FILE_IGNORE = 1;
    private int FILE_REWRITE = 2;

    // DownloadFileTask constructor
    public DownloadFileTask(Context context, ArrayList<DownloadParam> urls, String progress_caption,
	    Activity activity, boolean is_progress, int do_if_exist) {

	this.context = context;
	this.urls = urls;
	this.activity = activity;
	this.progress_caption = progress_caption;
	this.is_progress = is_progress;
	this.do_if_exist = do_if_exist;
    }

    @Override
    protected void onPreExecute() {
	// if progress download enabled
	if (is_progress) {
	    // Cancellation uses this flag rather than AsyncTask.cancel. It is only ever set to true
	    // from the dialog's click handler, so without progress a download cannot be interrupted.
	    is_cancel_task = false; // Cancelled

	    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // Progress frame
	    View frame = mInflater.inflate(R.layout.custom_progress, null, false);

	    // Visible part of window
	    Rect rect = new Rect();
	    // The dialog width below is taken from this frame, so activity must be non-null when
	    // is_progress is true.
	    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

	    // Controls
	    custom_message = (TextView) frame.findViewById(R.id.custom_message);
	    TextView custom_caption = (TextView) frame.findViewById(R.id.custom_caption);
	    custom_caption.setText(progress_caption);
	    custom_progress = (ProgressBar) frame.findViewById(R.id.custom_progress);
	    custom_progress.setIndeterminate(false);
	    custom_progress.setMax(100);
	    custom_progress.setProgress(0);
	    final TextView interrupt = (TextView) frame.findViewById(R.id.progress_cancel);
	    interrupt.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    interrupt.setTextColor(Color.GRAY);
		    is_cancel_task = true;
		}
	    });

	    // Display ProgressBar

	    progressDialog = new ProgressDialog(context, android.R.style.Theme_Panel);
	    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    progressDialog.setCancelable(false);
	    progressDialog.show();
	    progressDialog.setContentView(frame);
	    // Set after show() so the layout applies to the created window. The width is 90% of the
	    // visible width, e.g. 1080 px gives 972 px.
	    progressDialog.getWindow().setLayout((int) ((float) rect.width() * 0.9f), LinearLayout.LayoutParams.WRAP_CONTENT);
	}
    }

    @Override
    protected Integer doInBackground(String... param) {
	int return_value = 0; // Return value
	int failed_count = 0; // Downloads that failed
	// A failure on one URL is logged and the loop moves on to the next. The result reports PART
	// or FAIL when some or all of the downloads failed.
	for (int i=0; i<urls.size(); i++) {
	    if (is_cancel_task) { // Start no further file once cancelled
		return_value = DOWNLOAD_STATUS_INTERRUPT;
		break;
	    }
	    DownloadParam downloadParam = urls.get(i);
	    String url = downloadParam.get_url();
	    String folder = downloadParam.get_folder();
            // With no slash in the URL, the whole string is used as the file name.
            String filename = get_file_name(url);
	    FileOutputStream fstream = null;
	    InputStream input = null;
	    try {
	        int count;
	        File fileDirectory = new File(folder);
	        fileDirectory.mkdirs(); // Make directories if don't exist
	        File file = new File(fileDirectory, filename); // Target file
							       // named after
							       // the URL
	        if (do_if_exist == FILE_REWRITE) { // If file must be
						// rewritten
		    if (file.exists()) {
			file.delete(); // Delete file if **do_if_exist** is
				       // FILE_REWRITE
		    }
	        }
	    
	        if (do_if_exist == FILE_IGNORE && file.exists()) {
		    continue; // Keep the existing file
	        }
	        // FileOutputStream - necessary to write to file
	        fstream = new FileOutputStream(file);
	    
	        URL uri_url = new URL(url); // Convert String to URL
	        URLConnection URLConnection = uri_url.openConnection(); // Open
	        							// connection
	        							// to URL
	        URLConnection.connect(); // Connect to server
	        // getContentLength returns -1 when the server sends no length. Then total is 0 and
	        // progress_value stays 0.
	        long file_size = URLConnection.getContentLength(); // Get length of file in bytes
	        input = URLConnection.getInputStream(); // Get
	        					     // input
	        					     // stream
	        byte data[] = new byte[1024]; // Data buffer
	
	        // Sizes are rounded to two decimals through BigDecimal
	    
	        double total = (double) (file_size / 1024L); // KBytes
	        // The integer division to KB comes first, then rounding up to two decimals of MB. For
	        // example, 5,000,000 bytes gives 4882 KB, and 4882/1024 = 4.7676, shown as 4.77 MB.
	        total = new BigDecimal(total) // Total in
	        			     // MBytes
	        .divide(new BigDecimal(1024), 2, RoundingMode.CEILING).doubleValue();
	        double loaded = 0L; // Loaded
	        int loaded_part_counter = 0; // Reads since last loaded update
	        int total_bytes_part = 0; // Total bytes read
	    
	        // parts of 1024 bytes
	        while ((count = input.read(data)) != -1) {
	    	// A cancel ends the current file's loop, and the outer loop then starts no
	    	// further URL.
	    	if (is_cancel_task) { // If cancel property is set - leave
	    			      // loop
	    	    return_value = DOWNLOAD_STATUS_INTERRUPT;
	    	    break;
	    	}
	    	fstream.write(data, 0, count);
	    	if (is_progress) {
	    	    total_bytes_part += count;
	    	    // Loaded property update every 10 reads
	    	    if (loaded_part_counter >= 10) {
	        		// Loaded in MBytes
	        		loaded = (double) total_bytes_part / 1024;
	        		loaded = new BigDecimal(loaded)
	        			.divide(new BigDecimal(1024), 2, RoundingMode.CEILING).doubleValue();
	    
	        		loaded_part_counter = 0;
	    	    }
	    	    double loaded_counter_double = (double)total_bytes_part;
	    	    double file_size_double = (double)file_size;
	    	    int progress_value = (int) ((loaded_counter_double / file_size_double) * 100);                                
	    	    if (file_size <= 0) { // Length unknown
	    		progress_value = 0;
	    	    }
	    	    loaded_part_counter++;
	    	    publishProgress(
	    		String.valueOf(progress_value),
	    		context.getString(R.string.progress_loaded) + " " + String.format("%.2f", loaded) + 
	    		" " + context.getString(R.string.mb) + " " + context.getString(R.string.progress_from) + 
	    		" " + String.valueOf(total) + " " + context.getString(R.string.mb) +
	    		" (" + String.valueOf(progress_value) + "%)");
	        } // if progress
	     } // while
	     // Not reached when an exception is thrown; the finally block closes the streams then.
	     fstream.close();
	     input.close();
	    } catch (IOException e) {
	        failed_count++;
	        Logger.e(Tag, "", e, true);
	    } catch (NullPointerException e) {
	        failed_count++;
	        Logger.e(Tag, "", e, true);
	    } finally {
	        close_quietly(fstream);
	        close_quietly(input);
	    }
	}
	
	// We return DOWNLOAD_STATUS_INTERRUPT value by interrupted
	// loading
	if (is_cancel_task) {
	    // This holds DOWNLOAD_STATUS_INTERRUPT only because a cancel set it inside the loop;
	    // it is 0 if the flag was set after all reads finished.
	    return return_value;
	} else if (failed_count == 0) {
	    return DOWNLOAD_STATUS_OK;
	} else if (failed_count < urls.size()) {
	    return DOWNLOAD_STATUS_PART;
	} else {
	    return DOWNLOAD_STATUS_FAIL;
	}
    }

    // Close a stream, logging any error
    private void close_quietly(Closeable stream) {
	if (stream == null) {
	    return;
	}
	try {
	    stream.close();
	} catch (IOException e) {
	    Logger.e(Tag, "", e, false);
	}
    }

    @Override
    protected void onProgressUpdate(String... progress) {

	if (is_progress) {
	    // progress[0] is always an integer string produced in doInBackground.
	    custom_progress.setProgress(Integer.valueOf(progress[0]));
	    custom_message.setText(progress[1]);
	}
    }

    @Override
    protected void onPostExecute(Integer load_result) {
	super.onPostExecute(load_result);
	if (is_progress) {
	    try {
		progressDialog.dismiss();
	    } catch (NullPointerException e) {
		Logger.e(Tag, "", e, false);
	    }
	}

	// Communicates with external class and pass result value
	try {
	    if (delegate != null) {
		// Runs on the UI thread after the dialog is dismissed.
		delegate.download_process_finish(load_result);
	    }
	} catch (NullPointerException e) {
	    Logger.e("Post Execute", "", e, false);
	}
    }

    // Get file name from URL - all after last slash
    private String get_file_name(String url) {
	String filename = "";
	try {
	    // With no slash, lastIndexOf returns -1, so substring starts at 0 and the whole URL is
	    // used. A null url throws NullPointerException, which this catch does not handle.
	    filename = url.substring(url.lastIndexOf("/") + 1);
	} catch (IndexOutOfBoundsException e) {
	    Logger.e(Tag, "", e, true);
	}
	return filename;
    }

}
