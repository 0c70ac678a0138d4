/*
 * Counts how many times each URL string is passed to addRequest and appends the tally to a text
 * file on external storage. The counts live in one in-memory HashMap that is never cleared, so
 * each output call writes every URL seen since the object was created.
 */
package com.pelvalia.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestsCounter {
	private static final String TAG = Logger.generateTAG(HttpRequestsCounter.class);
	private HashMap<String, Integer> calls = new HashMap<String, Integer>();
	
	/**
	 * The first call for a URL stores 1 and each later call adds 1, so three calls produce the
	 * line "url: 3 times".
	 */
	public void addRequest(String url) {
		Log.d(TAG, url);
		int amount = 1;
		if (this.calls.containsKey(url)) {
			amount = this.calls.get(url) + 1;
		}
		this.calls.put(url, amount);
	}
	
	public void output(String filename, Context context) {

		/* Check for sdcard */
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "Sorry, you don't have SD card", Toast.LENGTH_SHORT).show();
			return;
		}

		final File output = new File(Environment.getExternalStorageDirectory(), filename);
		try {
			// The file is opened in append mode, so each call adds a new block between separator
			// lines. Entry order follows HashMap iteration and is unspecified. A failure to open
			// or write is caught, and no toast is shown.
			final FileOutputStream fos = new FileOutputStream(output, true);
			final OutputStreamWriter osw = new OutputStreamWriter(fos);

			String out = "";
			osw.write("\n========================================================\n");
			for (Map.Entry<String, Integer> entry : calls.entrySet()) {
				out = entry.getKey() + ": " + entry.getValue() + " times";
				osw.write(out + "\n");
			}
			osw.write("========================================================\n");
			
			osw.flush();
			osw.close();
			Toast.makeText(context, "Retrieve file with \"adb pull /sdcard/" + filename + "\"", Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
		}
	}
}
