/*
 * Writes an image into one archive file (zip, tar, gzip-compressed tar or bzip2-compressed tar)
 * instead of into a directory. The constructor reads the output location and format from the
 * options. prepareTarget opens the single stream, zOut for zip and tarOut for the others, and
 * every later add call writes into it, so it must run before any content is added. JREs, files and
 * directories are all routed through copy or addImageEntry, which pick the zip or tar path by
 * archiveType. finish flushes and closes the stream, while cleanup closes it and deletes the
 * partial file.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.ice.tar.TarEntry;
import com.ice.tar.TarGzOutputStream;
import com.ice.tar.TarInputStream;
import com.ice.tar.TarOutputStream;
import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.VMComponent;
import com.zalnoren.tools.builder.core.internal.BuilderPlugin;
import com.zalnoren.tools.builder.generator.impl.archive.ArchiveUtil;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.builder.internal.model.VMModelImpl;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;
import com.zalnoren.tools.common.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class ArchiveExporter extends AbstractImageExporter {

	/**
	 * Octal 0755 (rwxr-xr-x), written into the tar header of entries judged executable; zip
	 * entries get no mode.
	 */
	private final static int	EXEC_MODE	= 0755;

	private final File			target;

	// 0 = zip, 1 = tgz, 2 = tar, 3 = bz2
	private int					archiveType	= -1;

	/**
	 * Non-null only for the zip format after prepareTarget has run.
	 */
	private ZipOutputStream		zOut;

	/**
	 * Used for tar, tgz and bz2; for bz2 it wraps the bzip2 compressor, which wraps the file
	 * stream.
	 */
	private TarOutputStream		tarOut;

	ArchiveExporter(ImageDescription image, Map<String, Object> options, InstallationData install,
			List<String> excludedPackageIds, ImageBuilderSpi builder, IProgressMonitor monitor)
			throws Exception {
		super(image, options, install, excludedPackageIds, builder, monitor);
		// An absent location reaches new File(null), which throws NullPointerException.
		String location = (String) options.get("target.image.output.location");
		this.target = new File(location);

		String format = (String) options.get("target.image.output.format");

		if ("tar".equals(format)) {
			archiveType = ArchiveUtil.TAR_ARCHIVE;
		}
		else if ("tgz".equals(format)) {
			archiveType = ArchiveUtil.TGZ_ARCHIVE;
		}
		else if ("zip".equals(format)) {
			archiveType = ArchiveUtil.ZIP_ARCHIVE;
		}
		else if ("bz2".equals(format)) {
			archiveType = ArchiveUtil.BZ2_ARCHIVE;
		}

		// A missing format is null, which matches none of the equals checks above and so also ends
		// here.
		if (archiveType == -1) {
			throw new RuntimeException("Unsupported archive format for file " + target);
		}
		if (target.isDirectory()) {
			throw new RuntimeException("Image output can not be a directory: " + target);
		}
	}

	@Override
	protected IStatus prepareTarget() {
		File dir = target.getParentFile();
		// getParentFile is null for a bare relative name, which means the current directory and
		// needs no mkdirs.
		if (dir != null && !dir.isDirectory()) {
			if (!dir.mkdirs()) {
				return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
						"Failed to create directory " + dir);
			}
		}

		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			switch (archiveType) {
				case ArchiveUtil.ZIP_ARCHIVE :
					zOut = new ZipOutputStream(out);
					break;
				case ArchiveUtil.TGZ_ARCHIVE :
					tarOut = new TarGzOutputStream(out);
					break;
				case ArchiveUtil.TAR_ARCHIVE :
					tarOut = new TarOutputStream(out);
					break;
				case ArchiveUtil.BZ2_ARCHIVE :
					// The "BZ" signature bytes go straight to the file before the compressor wraps
					// it, so they precede the compressed data.
					out.write('B');
					out.write('Z');
					out = new CBZip2OutputStreamExt(out);
					tarOut = new TarOutputStream(out);
					break;
				default :
					break;
			}
		}
		catch (IOException ioe) {
			// Only the raw file stream may exist at this point, so it is the only one closed.
			FileUtils.close(out);
			return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
					"Failed to open archive for writing: " + target, ioe);
		}
		// Null signals success, the same convention used by the other IStatus-returning methods
		// here.
		return null;
	}

	@Override
	protected void cleanup() {
		// Closes whichever stream was opened (the other is null), then removes the partially
		// written archive.
		FileUtils.close(new Closeable[]{zOut, tarOut});
		if (target.isFile()) {
			FileUtils.delete(target);
		}
	}

	@Override
	protected void finish() {
		try {
			if (zOut != null) {
				zOut.flush();
			}
			if (tarOut != null) {
				tarOut.flush();
			}
		}
		catch (Exception e) {
			// A flush failure is only logged; the streams are still closed below and finish
			// reports nothing.
			BuilderPlugin.warning("Failed to flush archive on export: " + target, e);
		}

		FileUtils.close(new Closeable[]{zOut, tarOut});
	}

	@Override
	protected IStatus addJres() {
		IStatus res = null;
		// Stops at the first JRE that yields an error status, leaving the remaining JREs unadded.
		for (VMComponent jre : jres) {
			File jreSource = new File(jre.getLocation());
			VMModelImpl ownJreModel = null;
			// A missing location falls back to the installation's own VM model; if there is none,
			// the export fails.
			if (!jreSource.exists()) {
				ownJreModel = install.getVmModel(jre);
				if (ownJreModel == null) {
					res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
							"JRE source does not exist: " + jreSource, null);
					break;
				}
				jreSource = new File(install.getVMModelLocation(ownJreModel));
			}

			// determine its destination name in the image:
			String jreDestName = VMModelImpl.getJreDirName(jre);
			if (jreDestName == null) {
				// Example: no configured dir name and source /opt/jdk.tgz gives base
				// "jvms/jdk.tgz", since getName keeps the extension.
				jreDestName = jreSource.getName();
			}

			String base = "jvms/" + jreDestName;

			if (jreSource.isDirectory()) {
				try {
					copy(jreSource, base);
				}
				catch (IOException e) {
					res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
							"Failed to copy JRE to image directory: " + jreSource, e);
				}
				catch (PostProcessorException ppe) {
					res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
							"Failed to copy JRE to image directory: " + jreSource, ppe);
				}
			}
			else if (ArchiveUtil.isTarFile(jreSource)) {
				res = extractTar(jreSource, base);
			}
			else {
				// Any non-directory that is not recognised as tar is assumed to be a zip.
				res = extractZip(jreSource, base);
			}

			if (res != null) {
				break;
			}
		}

		return res;
	}

	private IStatus extractTar(File file, String base) {
		IStatus res = null;
		InputStream in = null;
		try {

			in = ArchiveUtil.openTarStream(file);
			TarInputStream tin = new TarInputStream(in);

			TarEntry te = null;
			// Cancellation ends the loop quietly and returns null, not an error status.
			while ((te = tin.getNextEntry()) != null && !isCanceled()) {
				// Directory entries are skipped; their paths are implied by the file entries'
				// names under base.
				if (te.isDirectory()) {
					continue;
				}
				addImageEntry(tin, te.getSize(), base + "/" + te.getName());
			}
		}
		catch (IOException ioe) {
			res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
					"Failed to extract JRE from archive: " + file, ioe);
		}
		finally {
			// Closing the underlying stream is enough; tin only wraps it.
			FileUtils.close(new Closeable[]{in});
		}

		return res;
	}

	private IStatus extractZip(File file, String base) {
		IStatus res = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);

			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements() && !isCanceled()) {
				ZipEntry entry = entries.nextElement();
				InputStream in = null;
				try {
					if (entry.isDirectory()) {
						continue;
					}

					in = zipFile.getInputStream(entry);

					// ZipEntry.getSize() returns -1 when the size is unknown, which
					// addImageEntryTar then ignores.
					addImageEntry(in, entry.getSize(), base + "/" + entry.getName());
				}
				finally {
					// Also runs on the continue for directories, when in is still null.
					FileUtils.close(new Closeable[]{in});
				}
			}
		}
		catch (IOException ioe) {
			res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
					"Failed to extract JRE to image directory: " + file, ioe);
		}
		finally {
			FileUtils.close(new ZipFile[]{zipFile});
		}

		return res;
	}

	private void addImageEntry(InputStream in, long size, String name) throws IOException {
		// Zero is the zip type according to the field's comment; every other type takes the tar
		// path.
		if (archiveType == 0) {
			addImageEntryZip(in, name);
		}
		else {
			addImageEntryTar(in, size, name);
		}
	}

	private void addImageEntryZip(InputStream in, String name) throws IOException {
		ZipEntry ze = new ZipEntry(name);
		zOut.putNextEntry(ze);
		FileUtils.copy(in, zOut);
		zOut.closeEntry();
	}

	private void addImageEntryTar(InputStream in, long size, String name) throws IOException {
		TarEntry te = new TarEntry(name);
		te.setGNUTarFormat();
		// we know the size in advance:
		if (size != -1 && tarOut.getClass() == TarOutputStream.class) {
			te.setSize(size);
		}

		byte[] head = null;
		int read = -1;

		if (isExecutable(name)) {
			te.getHeader().mode = EXEC_MODE;
		}
		else if (name.indexOf('.', name.lastIndexOf('/')) < 0) {
			// no extension: inspect the leading bytes for an executable signature
			head = new byte[64];
			read = in.read(head);
			if (read > 0 && isExecutable(head)) {
				te.getHeader().mode = EXEC_MODE;
			}
		}

		tarOut.putNextEntry(te);

		// Bytes already consumed for the signature check are written first so that the entry
		// content stays complete.
		if (read > 0) {
			tarOut.write(head, 0, read);
		}

		FileUtils.copy(in, tarOut);
		tarOut.closeEntry();
	}

	@Override
	protected IStatus addFiles(Map<String, String> filesToAdd, List<String> filesToExclude,
			String targetDir, boolean addSrcDir) {
		// A caller-supplied list is mutated below: copied names and targets are appended to it.
		if (filesToExclude == null) {
			filesToExclude = new ArrayList<String>();
		}

		// directories to copy as a whole
		List<String> dirsToAdd = new LinkedList<String>();
		File installedRuntime = install.getBase();

		// Keys are source names relative to the installation base or absolute; values are optional
		// destination names.
		for (String name : filesToAdd.keySet()) {
			String target = filesToAdd.get(name);
			if (filesToExclude.contains(name)
					|| (target != null && filesToExclude.contains(target))) {
				continue;
			}

			File file = new File(name);

			// Computed from the name as given, before it is resolved against the installation
			// base; a bare name has no parent and becomes ".".
			String path = toUnixPath(file.getParent());

			if (path == null) {
				path = ".";
			}

			if (!file.isAbsolute()) {
				file = new File(installedRuntime, name);
			}

			if (file.isFile()) {
				try {
					String dest = null;

					if (targetDir == null) {
						dest = target == null ? name : target;
					}
					else {
						// With targetDir the path is flattened: name "lib/a.jar" with no target
						// and targetDir "ext" gives "ext/a.jar".
						dest = targetDir + "/" + (target == null ? file.getName() : new File(target).getName());
					}

					copy(file, dest);
					// Recording the copied name keeps addDirs from adding the same file again when
					// its parent directory is queued.
					filesToExclude.add(name);
					if (target != null) {
						filesToExclude.add(target);
					}

					// With addSrcDir, each copied file's source directory is queued so that its
					// sibling files are exported too.
					if (addSrcDir && !dirsToAdd.contains(path)) {
						dirsToAdd.add(path);
					}
				}
				catch (IOException ioe) {
					return new Status(
							IStatus.ERROR,
							"com.zalnoren.tools.builder.core",
							"Failed to copy file to image: " + name + " (reason: "
									+ ioe.getMessage() + ")", ioe);
				}
				catch (PostProcessorException ppe) {
					return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
							"Failed to update image file: " + name + " (reason: "
									+ ppe.getMessage() + ")", ppe);
				}
			}
			else if (file.isDirectory()) {
				if (!dirsToAdd.contains(name)) {
					dirsToAdd.add(name);
				}
			}
			else {
				BuilderPlugin.warning(
						"File described in metadata does not exist in installation: " + name, null);
			}
		}

		return addDirs(dirsToAdd, filesToExclude, targetDir);
	}

	@Override
	protected IStatus addDirs(List<String> dirsToAdd, List<String> filesToExclude, String targetDir) {

		// Only the direct child files of each directory are copied; subdirectories are skipped and
		// never descended into.
		for (String dirName : dirsToAdd) {
			File dir = new File(dirName);

			if (dir.isAbsolute()) {
				return new Status(
						IStatus.ERROR,
						"com.zalnoren.tools.builder.core",
						"Exporting models from external directories is not supported: "
								+ dirName);
			}
			dir = new File(install.getBase(), dirName);
			File[] children = FileUtils.listFiles(dir);
			for (File child : children) {
				if (child.isDirectory()) {
					continue;
				}

				String name = child.getName();

				// Files under "." are excluded by their bare name, while others are matched as
				// "dir/name", with or without a trailing slash on dir.
				if (".".equals(dirName) && filesToExclude.contains(name)) {
					continue;
				}

				if (filesToExclude.contains(dirName + (dirName.endsWith("/") ? "" : "/") + name)) {
					continue;
				}

				try {
					// Example: dirName "lib", child "a.jar" and no targetDir gives "lib/a.jar";
					// for "." it is just "a.jar".
					copy(child,
							targetDir == null ? ".".equals(dirName) ? name : dirName + "/" + name
									: targetDir + "/" + name);
				}
				catch (IOException ioe) {
					return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
							"Failed to copy file to image: " + name, ioe);
				}
				catch (PostProcessorException ppe) {
					return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
							"Failed to update file image file: " + name, ppe);
				}
			}
		}
		return null;
	}

	@Override
	protected void addFile(File file, String name) throws IOException, PostProcessorException {
		copy(file, name);
	}

	private void copy(File src, String dest) throws IOException, PostProcessorException {
		if (archiveType == 0) {
			copyZip(src, dest);
		}
		else {
			copyTar(src, dest);
		}
	}

	/**
	 * Directories recurse, joining entry names with '/'; cancellation is checked once per file, so
	 * an interrupted export silently omits the rest.
	 */
	private void copyZip(File src, String entryName) throws IOException, PostProcessorException {
		if (src.isDirectory()) {
			File[] children = FileUtils.listFiles(src);
			for (File child : children) {
				copyZip(child, entryName + '/' + child.getName());
			}
			return;
		}

		if (isCanceled()) {
			return;
		}

		ZipEntry ze = new ZipEntry(entryName);

		zOut.putNextEntry(ze);
		InputStream in = null;
		try {
			// The post-processor may replace the file's content with a modified stream for this
			// entry name.
			if (!pproc.isSupported(src, entryName)) {
				in = new FileInputStream(src);
			}
			else {
				in = pproc.modifyAndOpen(src, entryName);
			}
			FileUtils.copy(in, zOut);
		}
		finally {
			FileUtils.close(new Closeable[]{in});
		}
		zOut.closeEntry();
	}

	/**
	 * Mirrors copyZip but must fix the entry size in the tar header before any data is written.
	 */
	private void copyTar(File src, String entryName) throws IOException, PostProcessorException {
		if (src.isDirectory()) {
			File[] children = FileUtils.listFiles(src);
			for (File child : children) {
				copyTar(child, entryName + '/' + child.getName());
			}
			return;
		}

		if (isCanceled()) {
			return;
		}

		TarEntry te = new TarEntry(entryName);
		te.setGNUTarFormat();

		te.setSize(src.length());

		if (isExecutable(src)) {
			te.getHeader().mode = EXEC_MODE;
		}

		InputStream in = null;
		boolean entryAdded = false;
		try {
			if (!pproc.isSupported(src, entryName)) {
				in = new FileInputStream(src);
			}
			else {
				in = pproc.modifyAndOpen(src, entryName);
				// The header needs the exact byte count, so the modified length replaces the
				// original file length set above.
				te.setSize(pproc.lastModifiedSize());
			}
			tarOut.putNextEntry(te);
			// Ensures closeEntry runs only when putNextEntry has succeeded, not when opening the
			// input stream failed.
			entryAdded = true;
			FileUtils.copy(in, tarOut);
		}
		finally {
			FileUtils.close(new Closeable[]{in});
		}
		if (entryAdded) {
			tarOut.closeEntry();
		}
	}
}
