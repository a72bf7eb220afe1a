/*
 * Rewrites properties in key=value config files in place. Calls to updateProperty collect new
 * values per file name. process then rewrites each of those files under the base folder by reading
 * every line and passing it through MapBasedConfigurator. A line whose trimmed key has a non-null
 * override is replaced by "key = value", and every other line is kept unchanged. Overrides whose
 * key appears on no line are not added to the file.
 */
package com.zalnoren.tools.mbs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MBSAConfigurator {

	private final String folder;
	/**
	 * Maps a file name, relative to folder, to its property→value overrides; a repeated
	 * updateProperty for the same file and property replaces the earlier value.
	 */
	private final Map<String, Map<String, String>> updates = new HashMap<String, Map<String, String>>();

	public MBSAConfigurator(String folder) {
		this.folder = folder;
	}

	public void updateProperty(String file, String property, String newValue) {
		Map<String, String> fileOverrides = getFileOverrides(file);

		fileOverrides.put(property, newValue);
	}

	/**
	 * Creates the per-file map on first use, so updateProperty can always put into the result.
	 */
	private Map<String, String> getFileOverrides(String file) {
		Map<String, String> fileOverrides = updates.get(file);

		if (fileOverrides == null) {
			fileOverrides = new HashMap<String, String>();

			updates.put(file, fileOverrides);
		}

		return fileOverrides;
	}

	public void process() throws IOException {
		// HashMap iteration order is unspecified; if a later file is missing, files handled before
		// it have already been rewritten.
		for (String configFile : updates.keySet()) {
			doUpdateFile(configFile, updates.get(configFile));
		}
	}

	private void doUpdateFile(String file, Map<String, String> overrides) throws IOException {
		File configFile = new File(folder, file);

		if (!configFile.exists()) {
			throw new IOException("Cannot find config file " + configFile + " to update");
		}

		configure(configFile, overrides);
	}

	/**
	 * The whole file is read into memory before PrintWriter opens it, because opening it for
	 * writing truncates it and the old content would be lost.
	 */
	public static void configure(File file, Configurator configurator) throws IOException {
		BufferedReader in = null;
		PrintWriter out = null;
		try {
			in = new BufferedReader(new FileReader(file));

			List<String> lines = new ArrayList<String>();

			String line = null;
			while ((line = in.readLine()) != null) {
				lines.add(configurator.configure(line));
			}

			// The reader must be closed before the same file is reopened for writing; the second
			// close in finally has no effect on an already closed BufferedReader.
			in.close();

			// println ends each line with the platform line separator, so the original line
			// endings are not kept.
			out = new PrintWriter(file);

			for (String outLine : lines) {
				out.println(outLine);
			}
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					// ignore
				}
			}
			if (out != null) {
				out.close();
			}
		}
	}

	public static void configure(File file,
			Map<String, String> overrides) throws IOException {
		configure(file, new MapBasedConfigurator(overrides));
	}

	private static interface Configurator {

		public String configure(String line);

	}

	private static class MapBasedConfigurator implements Configurator {

		private final Map<String, String> overrides;

		public MapBasedConfigurator(Map<String, String> overrides) {
			this.overrides = overrides;
		}

		@Override
		public String configure(String line) {
			// Only the first '=' splits the line, so a value containing '=' stays intact; e.g. "
			// a.b=1" with override a.b→"2" becomes "a.b = 2", dropping the leading spaces and
			// original spacing.
			int idx = line.indexOf('=');

			if (idx == -1) {
				return line;
			}

			String key = line.substring(0, idx).trim();

			// A null override value is treated the same as no override, so the line is returned
			// unchanged.
			if (overrides.get(key) == null) {
				return line;
			}

			String newValue = overrides.get(key);

			return key + " = " + newValue;
		}

	}

}
