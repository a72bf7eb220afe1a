package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.par.Activator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * Writes the entries of a <code>Par</code> archive as a <code>Jar</code> file.
 */
final class ParJarBuilder {
	private final JarOutputStream jarOutputStream;

	/**
	 * Creates a new <code>Par</code> archive at the specified location.
	 * 
	 * @param aParLocation the location of the archive
	 * @throws CoreException
	 */
	ParJarBuilder(File aParLocation) throws CoreException {
		try {
			// The file stays open until close(). Only close writes the jar's closing directory, so
			// an unclosed builder leaves an unreadable archive.
			jarOutputStream = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(aParLocation)));
		} catch (IOException ioex) {
			throw Activator.newCoreException(ioex.getMessage(), ioex);
		}
	}

	/**
	 * Closes the builder.
	 * 
	 * @throws CoreException
	 */
	void close() throws CoreException {
		if (jarOutputStream != null) {
			try {
				jarOutputStream.close();
			} catch (IOException ioex) {
				throw Activator.newCoreException(ioex.getMessage(), ioex);
			}
		}
	}

	/**
	 * Adds the specified source file with the specified path to the <code>Par</code> archive.
	 * 
	 * @param aFile the source file
	 * @param aPath the path of the file in the <code>Par</code> archive
	 * @throws CoreException
	 */
	void addFile(File aFile, String aPath) throws CoreException {
		try {
			JarEntry newEntry = new JarEntry(aPath);
			newEntry.setMethod(ZipOutputStream.DEFLATED);
			// The entry keeps the source file's modification time. The stream variant leaves it
			// unset, and putNextEntry then stamps the current time.
			newEntry.setTime(aFile.lastModified());
			// addEntry closes this stream even when writing fails.
			addEntry(newEntry, new FileInputStream(aFile));
		} catch (IOException ioex) {
			throw Activator.newCoreException(ioex.getMessage(), ioex);
		}
	}

	/**
	 * Adds the specified file content with the specified path to the <code>Par</code> archive.
	 * 
	 * @param aContent the content of the file
	 * @param aPath the path of the file in the <code>Par</code> archive
	 * @throws CoreException
	 */
	void addFile(InputStream aContent, String aPath) throws CoreException {
		// The caller's stream is always closed here, so it cannot be reused afterwards.
		try {
			JarEntry newEntry = new JarEntry(aPath);
			newEntry.setMethod(ZipOutputStream.DEFLATED);
			addEntry(newEntry, aContent);
		} catch (IOException ioex) {
			throw Activator.newCoreException(ioex.getMessage(), ioex);
		}
	}

	/**
	 * Puts a jar entry in the <code>Par</code> archive.
	 * 
	 * @param aEntry the <code>Jar</code> entry
	 * @param aContent the <code>Jar</code> entry content
	 * @throws IOException
	 */
	private void addEntry(JarEntry aEntry, InputStream aContent) throws IOException {
		// aContent is closed whether or not the copy succeeds. The entry itself stays open until
		// the next putNextEntry or close() ends it.
		try {
			jarOutputStream.putNextEntry(aEntry);
			FileUtils.copy(aContent, jarOutputStream);
		} finally {
			if(aContent != null) {
				aContent.close();
			}
		}
	}
}
