/*
 * Writes an image as a plain directory tree under the output location from the
 * "target.image.output.location" option. prepareTarget must run first: it picks a "jvms"
 * subdirectory when JREs are present, clears earlier package and JVM output unless in emulator
 * mode, and creates the directories. addJres, addFiles, addDirs and addFile then fill the tree,
 * and all of them go through the private copy. copy recurses into directories, passes supported
 * files through pproc, and carries over the modification time and the executable attribute.
 * Failures are returned as IStatus values, with null meaning success.
 */
package com.zalnoren.tools.builder.generator.impl;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.IFileSystem;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Concrete implementation of image exporter. Produces exported image as file
 * system directory structure.
 */
final class DirectoryExporter extends AbstractImageExporter {

  /** The base directory for the exported image. */
  private final File base;
  
  /** The base directory for the JRE files. */
  private File jre;
  
  DirectoryExporter(ImageDescription image, Map<String, Object> options, InstallationData install,
      List<String> excludedPackageIds, ImageBuilderSpi builder, IProgressMonitor monitor)
      throws Exception {
    super(image, options, install, excludedPackageIds, builder, monitor);
    // A missing output-location option gives a null string here, and new File(null) throws
    // NullPointerException, which the constructor passes on to its caller.
    base = new File((String) options.get("target.image.output.location"));
  }
  
  protected IStatus prepareTarget() {
    // When there are no JREs, jre stays null, and the loop below skips it.
    if ((jres != null) && (jres.size() > 0)) {
      jre = new File(base, "jvms");
    }
    // In emulator mode the earlier output is kept, so copy can skip files that have not changed
    // since the last run.
    if (!emulator) {
      cleanup();
    }
    // Only the first directory that cannot be created is reported, and preparation stops at that
    // point.
    for (File dir : new File[] {base, jre}) {
      if (dir != null && !dir.isDirectory()) {
        if (!dir.mkdirs()) {
          return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                            "Failed to create directory " + dir);
        }
      }
    }
    return null;
  }

  protected void finish() {
    // nothing to finish - directory structure is already created.
  }

  /**
   * Only each package's base directory and "jvms" are deleted, so other content of the output
   * directory survives.
   */
  protected void cleanup() {
    for (PackageData pd : install.getPackages()) {
      File tmp = new File(base, pd.getPackageBase());
      if (tmp.exists()) {
        FileUtils.delete(tmp);
      }
    }
    File jvms = new File(base, "jvms");
    if (jvms.exists()) {
      FileUtils.delete(jvms);
    }
  }
  
  /**
   * Uses this.jre, which is set only by prepareTarget, so it must run after prepareTarget. A
   * location missing on disk is looked up as a VM model of the installation. A directory source is
   * copied as is. A file source is unpacked as tar when ArchiveUtil recognises it, and as zip
   * otherwise. The method stops at the first JRE that fails.
   */
  protected IStatus addJres() {
    IStatus res = null;
    for (VMComponent jre : jres) {
      File jreSource = new File(jre.getLocation());
      // if the JRE location refers to a package
      if (!jreSource.exists()) {
        VMModelImpl ownJreModel = install.getVmModel(jre);
        if (ownJreModel == null) {
          res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                  "JRE source does not exist: " + jreSource, null);
          return res;
        } else {
          jreSource = new File(install.getVMModelLocation(ownJreModel));
        }
      }
      // Without a configured directory name, the source file name is used unchanged, for example
      // /opt/jre8.tar.gz unpacks into jvms/jre8.tar.gz.
      String jreDestName = VMModelImpl.getJreDirName(jre);
      if (jreDestName == null) {
        jreDestName = jreSource.getName(); 
      }
      File jreBase = new File(this.jre, jreDestName);
      if (!jreBase.isDirectory() && !jreBase.mkdirs()) {
        res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
            "Failed to create output directory for JRE: " + jreBase,
            null);
        break;
      }
      if (jreSource.isDirectory()) {
        try {
          copy(jreSource, jreBase);
        } catch (IOException e) {
          res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
              "Failed to copy JRE to image directory: " + jreSource,
              e);
        } catch (PostProcessorException ppe) {
          return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
              "Failed to copy update image file: " + jreSource,
              ppe);
        }
      } else {
        TarInputStream tarIn;
        try {
          if (ArchiveUtil.isTarFile(jreSource)) {
            tarIn = null;
            try {
              tarIn = new TarInputStream(ArchiveUtil.openTarStream(jreSource), 10240, 512);
              extractContents(tarIn, jreBase);
            } finally {
              // Closes the stream whether or not extraction succeeded.
              FileUtils.close(new Closeable[] {tarIn});
            }
          } else {
            FileUtils.extractZip(jreSource, jreBase, new NullProgressMonitor());
          }
        } catch (IOException ioe) {
          res = new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
              "Failed to extract JRE to image directory: " + jreSource,
              ioe);
        } catch (CoreException e) {
          res = e.getStatus();
        }
      }
      if (res != null) {
        break;
      }
    }
    return res;
  }

  /**
   * filesToAdd maps a source path, either relative to the installation base or absolute, to an
   * optional target path. filesToExclude serves both as the skip list and as a record of what has
   * been copied, so the caller's list grows. With targetDir "plugins", the entry "lib/a.jar" goes
   * to base/plugins/a.jar. Without targetDir it goes to base/lib/a.jar. Directories, and the
   * parent directories of files when addSrcDir is set, are queued for addDirs.
   */
  protected IStatus addFiles(Map<String, String> filesToAdd, List<String> filesToExclude,
      String targetDir, boolean addSrcDir) {
    if (filesToExclude == null) {
      filesToExclude = new ArrayList<String>();
    }
    List<String> dirsToAdd = new LinkedList<String>();
    File installedRuntime = install.getBase();
    for (String name : filesToAdd.keySet()) {
      String target = filesToAdd.get(name);
      if (filesToExclude.contains(name)
          || (target != null && filesToExclude.contains(target))) {
        // file already copied or excluded
        continue;
      }
      File file = new File(name);
      String path = toUnixPath(file.getParent());
      // When no parent path results, as for a top-level name like a.jar, the installation root "."
      // is used.
      if (path == null) {
        path = ".";
      }
      if (!file.isAbsolute()) {
        file = new File(installedRuntime, name);
      }
      if (file.isFile()) {
        File dest = null;
        try {
          if (targetDir == null) {
            dest = new File(base, target == null ? name : target);
          } else {
            dest = new File(base, targetDir + '/' 
                            + (target == null ? file.getName() : new File(target).getName()));
          }
          copy(file, dest);
          // Both the source and target names are recorded, so a later entry with either name is
          // not copied again, and addDirs does not copy the file a second time.
          filesToExclude.add(name);
          if (target != null) {
            filesToExclude.add(target);
          }
          if (addSrcDir && !dirsToAdd.contains(path)) {
            dirsToAdd.add(path);
          }
        } catch (IOException ioe) {
          return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                            "Failed to copy file to image: from " + name + " to " + dest, 
                            ioe);
        } catch (PostProcessorException ppe) {
          return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                            "Failed to copy update image file: from " + name + " to " + dest, 
                            ppe);

        }
      } else if (file.isDirectory()) {
        if (!dirsToAdd.contains(name)) {
          dirsToAdd.add(name);
        }
      } else {
        // A missing file only logs a warning and does not fail the export.
        BuilderPlugin.warning("File described in metadata does not exist in installation: " + name,
                              null);
      }
    }
    // Directories are processed after all single files, so the exclusions already include every
    // file copied above.
    return addDirs(dirsToAdd, filesToExclude, targetDir);
  }
  
  /**
   * Copies only the regular files directly inside each queued directory and skips subdirectories.
   * Absolute directory names are rejected. A file is skipped when "dir/name" is excluded, for
   * example "lib/a.jar". A file in "." is also skipped when its bare name is excluded. With
   * targetDir set, all files are placed flat in base/targetDir/name.
   */
  protected IStatus addDirs(List<String> dirsToAdd, List<String> filesToExclude, String targetDir) {
    for (String dirName : dirsToAdd) {
      File dir = new File(dirName);
      if (dir.isAbsolute()) {
        return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                          "Exporting models from external directories is not supported: " 
                          + dirName);
      }
      dir = new File(install.getBase(), dirName);
      for (File child : FileUtils.listFiles(dir)) {
        if (child.isDirectory()) {
          continue;
        }
        String name = child.getName();
        if (!".".equals(dirName) || !filesToExclude.contains(name)) {
          if (!filesToExclude.contains(dirName + (dirName.endsWith("/") 
                                                  ? "" 
                                                  : "/") + name)) {
            File target = new File(base, targetDir == null 
                                         ? (dirName + '/' + name) 
                                         : (targetDir + '/' + name));
            try {
              copy(child, target);
            } catch (IOException ioe) {
              return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                                "Failed to copy file to image: " + name, ioe);
            } catch (PostProcessorException ppe) {
              return new Status(IStatus.ERROR, "com.zalnoren.tools.builder.core",
                                "Failed to copy update image file: " + name, ppe);
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * name is taken as relative to base and joined with '/'.
   */
  protected void addFile(File file, String name) throws IOException, PostProcessorException {
    copy(file, base.getAbsolutePath() + '/' + name);
  }

  /**
   * After cancellation it returns without copying, which leaves partial output. For a file, the
   * attributes are read before copying. If reading them fails, a warning is logged and the
   * executable attribute is not transferred. Files that pproc supports are always rewritten from
   * its modified stream. Other files are streamed as they are, unless the emulator skip check
   * applies.
   */
  private void copy(File src, File dst) throws IOException, PostProcessorException {
    if (isCanceled()) {
      return;
    }
    if (src.isDirectory()) {
      for (File child : FileUtils.listFiles(src)) {
        copy(child, new File(dst, child.getName()));
      }
    } else {
      // first - get file info from source
      IFileSystem srcFs = null;
      IFileInfo srcInfo = null;
      try {
        IFileStore store = EFS.getStore(src.toURI());
        srcFs = store.getFileSystem();
        srcInfo = store.fetchInfo();
      } catch (Exception e) {
        BuilderPlugin.warning(
            "Failed to get file information for file " + src, e);
      }
      File dstParent = dst.getParentFile();
      if (dstParent != null) {
        // The result of mkdirs is not checked, so a failure here shows up as the IOException from
        // FileOutputStream.
        dstParent.mkdirs();
      }
      InputStream in = null;
      OutputStream out = null;
      boolean skipCopy = false;
      try {
        if (!pproc.isSupported(src, dst.getName())) {
          skipCopy = emulator && dst.isFile() && 
              src.lastModified() == dst.lastModified() && src.length() == dst.length();
          if (!skipCopy) {
            in = new FileInputStream(src);
          }
        } else {
          in = pproc.modifyAndOpen(src, dst.getName());
        }
        if (!skipCopy) {
          out = new FileOutputStream(dst);
          FileUtils.copy(in, out);
        }
      } finally {
        FileUtils.close(new Closeable[] {in, out});
        // Runs in finally, so the destination gets the source time stamp even when the copy was
        // skipped or failed part way.
        dst.setLastModified(src.lastModified());
      }
      // Only applies where the file system supports the executable attribute. The source info is
      // forced to executable and then written to the destination with SET_ATTRIBUTES.
      if (!skipCopy && srcFs != null && (srcFs.attributes() & EFS.ATTRIBUTE_EXECUTABLE) != 0) {
        if (srcInfo != null && isExecutable(src)) {
          try {
            if (!srcInfo.getAttribute(EFS.ATTRIBUTE_EXECUTABLE)) {
              srcInfo.setAttribute(EFS.ATTRIBUTE_EXECUTABLE, true);
            }
            IFileStore dstStore = EFS.getStore(dst.toURI());
            dstStore.putInfo(srcInfo, EFS.SET_ATTRIBUTES, null);
          } catch (Exception e) {
            BuilderPlugin.warning(
                "Failed to set file permissions for file " + dst, e);
          }
        }
      }
    }
  }
  
  private void copy(File src, String dest) throws IOException, PostProcessorException {
    File dst = new File(dest);
    copy(src, dst);
  }

  /**
   * Extract the contents of the tar file.
   * 
   * @param tarIn
   *          the tar input stream.
   * @param destDir
   *          the target directory.
   * @throws IOException
   *           If writing the new file fails.
   */

  private static void extractContents(TarInputStream tarIn, File destDir) throws IOException {
    TarEntry entry;

    // Each entry's data is read from the same stream, so extractEntry has to consume it before the
    // next getNextEntry call.
    while ((entry = tarIn.getNextEntry()) != null) {
      extractEntry(tarIn, destDir, entry);
    }
  }

  /**
   * Extract an entry from the tar file.
   * 
   * @param tarIn
   *          the tar input stream.
   * @param destDir
   *          The directory to extract the entry to.
   * @param entry
   *          The tar entry.
   * @throws IOException
   *           If writing the new file fails.
   */

  private static void extractEntry(TarInputStream tarIn, File destDir, TarEntry entry)
    throws IOException {
    // Tar names use '/', which is converted to the platform separator before the destination is
    // resolved against destDir.
    String name = entry.getName();
    // replace forward slashes with appropriate platform separator
    name = name.replace('/', File.separatorChar);

    File destFile = new File(destDir, name);
    // An entry whose path resolves outside destDir, for example "../x", aborts the whole
    // extraction with an IOException.
    if (!isInside(destDir, destFile)) {
      throw new IOException("tar entry '" + entry.getName() + "' is outside of the target directory");
    }
    if (entry.isDirectory()) {
      if (!destFile.exists()) {
        if (!destFile.mkdirs()) {
          throw new IOException("error making directory path '" + destFile.getPath() + "'");
        }
      }
    } else {
      // destFile is always built under destDir, so its parent is never null.
      File subDir = new File(destFile.getParent());
      if (!subDir.exists()) {
        if (!subDir.mkdirs()) {
          throw new IOException("error making directory path '" + subDir.getPath() + "'");
        }
      }
      FileOutputStream out = new FileOutputStream(destFile);
      try {
        FileUtils.copy(tarIn, out);
      } finally {
        FileUtils.close(new Closeable[] {out});
      }
      // The execute bit is set only where the file system supports it. A failure is logged and
      // extraction continues.
      if (hasExecPermission(entry.getHeader().mode)) {
        // set exec permission on the new file
        try {
          IFileStore store = EFS.getStore(destFile.toURI());
          IFileSystem srcFs = store.getFileSystem();
          if ((srcFs.attributes() & EFS.ATTRIBUTE_EXECUTABLE) != 0) {
            IFileInfo info = store.fetchInfo();
            info.setAttribute(EFS.ATTRIBUTE_EXECUTABLE, true);
            store.putInfo(info, EFS.SET_ATTRIBUTES, null);
          }
        } catch (Exception e) {
          BuilderPlugin.warning(
              "Failed to set file permissions for file " + destFile, e);
        }
      }
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links. A trailing separator is required on the
   * prefix so that /out/jre-old/x is not treated as inside /out/jre.
   */
  private static boolean isInside(File dir, File file) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    if (filePath.equals(dirPath)) {
      return true;
    }
    String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.startsWith(prefix);
  }

  private static boolean hasExecPermission(int mask) {
    // The octal mask 0111 tests the owner, group and other execute bits. For example, 0755 gives
    // 0111 and counts as executable, while 0644 gives 0 and does not.
    if ((mask & 0111) != 0) {
      return true;
    }
    return false;
  }
  
}
