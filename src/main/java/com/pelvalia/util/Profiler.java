/*
 * Collects profiling records in a list and appends their text to a file on external storage.
 * TimeProfile keeps the milliseconds between start and stop. LocationProfile is nested in
 * TimeProfile but extends AbsractProfile directly; it keeps timestamps around a list of location
 * strings. output writes one dated block per call and gives up silently when storage is
 * unavailable or writing fails.
 */
package com.pelvalia.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Profiling software 
 */
public class Profiler {

	private static final String TAG = Logger.generateTAG(Profiler.class);

	/**
	 * Holds every profile returned by the add methods until clear is called; output reads them in
	 * insertion order.
	 */
	private final ArrayList<AbsractProfile> profilers = new ArrayList<AbsractProfile>();

	/**
	 * Time measuring between 2 moments
	 */
	public static class TimeProfile extends AbsractProfile {
		
		private long start;
		public long spent;

		public TimeProfile(String id) {
			super(id);
		}

		public void start() {
			start = System.currentTimeMillis();
		}

		public void stop() {
			// spent stays 0 until stop is called; calling stop again measures from the same start.
			spent = System.currentTimeMillis() - start;
		}

		public long get() {
			return spent;
		}

		@Override
		public String toString() {
			return id + ": " + spent + " ms";
		}

		/**
		 * Register changes from a location to another location
		 */
		public static class LocationProfile extends AbsractProfile {

			private long start;
			private long end;
			private ArrayList<String> list = new ArrayList<String>();

			public LocationProfile(String id) {
				super(id);
			}

			public void start() {
				start = System.currentTimeMillis();
			}

			public void stop() {
				end = System.currentTimeMillis();
			}

			public void addLocation(String location) {
				list.add(location);
			}

			@Override
			public String toString() {
				String res = "srtarted : " + start;
				for (int i = 0; i < list.size(); i++) {
					res += "\n " + i + ": " + list.get(i);
				}
				res += "\n ended:" + end + "\n";
				return res;
			}
		}
	}

	/**
	 * Abstract profiler
	 */
	public static class AbsractProfile {
		public final String id;

		public AbsractProfile(String id) {
			super();
			this.id = id;
		}

	}

	public TimeProfile addTimeProfile(String id) {
		TimeProfile profile = new TimeProfile(id);
		profilers.add(profile);
		return profile;
	}

	public TimeProfile.LocationProfile addLocationProfile(String id) {
		TimeProfile.LocationProfile profile = new TimeProfile.LocationProfile(
				id);
		profilers.add(profile);
		return profile;
	}

	public void clear() {
		profilers.clear();
	}

	public void output(String file) {
		File pfile = null;
		OutputStreamWriter writer = null;

		// Nothing is written unless external storage is mounted, and a directory that cannot be
		// created ends the call.
		boolean hasData = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		if (hasData) {
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root, "arview");
			if (!dir.exists()) {
				try {
					// A SecurityException from mkdirs is swallowed, and writing is still
					// attempted.
					boolean created = dir.mkdirs();
					if (!created) {
						return;
					}
				} catch (SecurityException e) {
				}
			}
			pfile = new File(dir, file);
		} else {
			return;
		}

		try {
			// Append mode: each call adds a new block to the end of the file instead of replacing
			// it.
			writer = new OutputStreamWriter(
					new FileOutputStream(pfile, true));

			writer.write("\n========================================================\n");
			writer.write( new Date().toString() + "\n");
			writer.write("========================================================\n");

			// Each profile's toString goes on its own line, and a LocationProfile spans several
			// lines.
			for (AbsractProfile profile : profilers) {
				String out = profile.toString();
				writer.write(out + "\n");
			}

			writer.write("========================================================\n");

			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

}
