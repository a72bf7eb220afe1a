/*
 * Removes entries under OSGI-OPT/ from bundle jars, and is disabled for emulator images.
 * modifyAndOpen calls convertArchive, records the size of whatever file it returns in lastModSize
 * and opens it. convertArchive returns the input file unchanged when the jar has no manifest, no
 * parsable Bundle-SymbolicName, is signed, or has no OSGI-OPT/ entry. Otherwise it copies every
 * other entry into a temporary jar named after the symbolic name.
 */
package com.zalnoren.tools.builder.generator.postprocessor.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.generator.postprocessor.AbstractJarPostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.common.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.BundleException;

/**
 * Remove OSGI-OPT directory from bundle jars
 */
public final class OSGIOptRemoveProcessor extends AbstractJarPostProcessor {
	private static final String OSGI_OPT_DIR_NAME = "OSGI-OPT/";

	public OSGIOptRemoveProcessor() {
		super(false);
	}

	public void initialize(InstallationData install, List<PackageData> packages, ImageDescription image,
			Map<String, Object> options) throws PostProcessorException {
		// Enabled unless the option is Boolean TRUE; a null map or a missing key leaves stripping
		// on.
		this.enabled = !(options != null && Boolean.TRUE.equals(options.get("generate.emulator.image")));
	}

	public InputStream modifyAndOpen(File file, String entryName) throws IOException, PostProcessorException {
		File modified = convertArchive(file);
		// The size is that of the returned file, which is the original whenever nothing was
		// stripped.
		lastModSize = modified.length();
		return new FileInputStream(modified);
	}

	private static File convertArchive(File file) throws IOException {
		ZipOutputStream outFile = null;
		JarFile jar = new JarFile(file);
		try {
			Manifest mf = jar.getManifest();
			if (mf == null) {
				return file;
			}

			ManifestElement[] symName = null;
			try {
				symName = ManifestElement.parseHeader("Bundle-SymbolicName", mf.getMainAttributes().getValue("Bundle-SymbolicName"));	
			} catch (BundleException be) {
				// treated as a non-bundle jar below
			}
			if (symName == null) {
				//strange jar
				return file;
			}

			if (isSigned(mf)) {
				//signed jar
				return file;
			}

			// search for OSGI-OPT entries
			boolean stripOSGiDip = false;
			// This first pass only checks for presence, so jars without OSGI-OPT entries are never
			// rewritten.
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.getName().startsWith(OSGI_OPT_DIR_NAME)) {
					stripOSGiDip = true;
					break;
				}
			}
			if (!stripOSGiDip) {
				return file;
			}

			// create new jar file
			String symbolicName = symName[0].getValueComponents()[0].trim();
			// File.createTempFile rejects prefixes shorter than three characters, so short names
			// are padded, e.g. "ab" becomes "ab___".
			File tmp = File.createTempFile(symbolicName.length() < 3 ? symbolicName + "___" : symbolicName, ".jar");
			// The temporary jar outlives this method because the caller streams from it, so it is
			// removed at JVM exit.
			tmp.deleteOnExit();

			// copy entries
			outFile = new ZipOutputStream(new FileOutputStream(tmp));
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.getName().startsWith(OSGI_OPT_DIR_NAME)) {
					continue;
				} else {
					// Entries are recreated from the name alone, in original order with the
					// manifest included, so the original timestamps and compression settings are
					// not carried over.
					ZipEntry ze = new ZipEntry(entry.getName());
					outFile.putNextEntry(ze);
					if (!entry.isDirectory()) {
						InputStream in = null;
						try {
							in = jar.getInputStream(entry);
							FileUtils.copy(in, outFile);
						} finally {
							FileUtils.close(in);
						}
					}
					outFile.closeEntry();
				}
			}
			return tmp;
		} finally {
			// Runs on early returns too, when outFile is still null.
			FileUtils.close(jar);
			FileUtils.close(outFile);
		}
	}
}
