package com.zalnoren.tools.common.android;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.PreferencesUtils;
import com.zalnoren.tools.common.ProcessOutputReader;
import com.zalnoren.tools.common.internal.NLSMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Runs the tools of the host's Android SDK: finds the SDK and its platforms and converts Java
 * archives to Dalvik (dex) format with the SDK's d8 or dx tool.
 */
public final class AndroidUtils {

  /** Preference node and key under which the Android development tools keep the SDK location. */
  private static final String ADT_NODE = "com.android.ide.eclipse.adt"; //$NON-NLS-1$
  private static final String ADT_SDK_KEY = ADT_NODE + ".sdk"; //$NON-NLS-1$

  /** Conversion option: <code>Boolean.TRUE</code> keeps the class files beside classes.dex. */
  private static final String KEEP_CLASSES = "keep.classes"; //$NON-NLS-1$

  private static final String DEX_SUFFIX = ".dex"; //$NON-NLS-1$

  private AndroidUtils() {
  }

  /**
   * Returns the Android SDK folder: the Android development tools' preference, else the
   * <code>ANDROID_SDK_ROOT</code> or <code>ANDROID_HOME</code> environment variable.
   * 
   * @return the SDK folder, or <code>null</code> if it is not set
   */
  public static String getAndroidSdkLocation() {
    String location = Platform.isRunning() ? PreferencesUtils.getString(ADT_NODE, ADT_SDK_KEY) : null;
    if (isEmpty(location)) {
      location = System.getenv("ANDROID_SDK_ROOT"); //$NON-NLS-1$
    }
    if (isEmpty(location)) {
      location = System.getenv("ANDROID_HOME"); //$NON-NLS-1$
    }
    return isEmpty(location) ? null : location;
  }

  /**
   * Lists the platforms (folders under <code>platforms</code>) of an SDK, the highest API level
   * first.
   * 
   * @param sdkLocation
   *          the SDK folder
   * @return the platform folder names, e.g. <code>android-34</code>; never <code>null</code>
   */
  public static String[] getAndroidPlatforms(String sdkLocation) {
    List<String> names = new ArrayList<String>();
    for (File platform : FileUtils.listFiles(new File(sdkLocation, "platforms"))) { //$NON-NLS-1$
      if (platform.isDirectory()) {
        names.add(platform.getName());
      }
    }
    names.sort(VERSION_ORDER.reversed());
    return names.toArray(new String[names.size()]);
  }

  /**
   * Converts the classes of a jar to dex format.
   * 
   * @see #convertToDex(File, File, Map, IProgressMonitor)
   */
  public static void convertToDex(File src, File dst, IProgressMonitor monitor) throws IOException {
    convertToDex(src, dst, null, monitor);
  }

  /**
   * Converts the classes of a jar to dex format. A target named <code>*.dex</code> gets the dex
   * file alone; any other target becomes a jar with the source's other entries (manifest,
   * resources) and <code>classes.dex</code>.
   * 
   * @param src
   *          the jar to convert
   * @param dst
   *          the dex file or jar to write
   * @param options
   *          <code>keep.classes</code> = <code>Boolean.TRUE</code> keeps the class files in the
   *          target jar; may be <code>null</code>
   * @param monitor
   *          a progress monitor, or <code>null</code>
   * @throws IOException
   *           when the SDK or its dex tool is missing, or the conversion fails
   */
  public static void convertToDex(File src, File dst, Map<String, Object> options, IProgressMonitor monitor)
      throws IOException {
    SubMonitor progress = SubMonitor.convert(monitor, 10);
    String sdk = getAndroidSdkLocation();
    if (sdk == null) {
      throw new IOException(NLSMessages.AndroidUtils_sdkNotSet);
    }
    File tool = findDexTool(sdk);
    if (tool == null) {
      throw new IOException(NLS.bind(NLSMessages.AndroidUtils_dexToolNotFound, sdk));
    }
    File outDir = Files.createTempDirectory("dex").toFile(); //$NON-NLS-1$
    try {
      List<String> command = new ArrayList<String>();
      command.add(tool.getAbsolutePath());
      if (tool.getName().startsWith("d8")) { //$NON-NLS-1$
        command.add("--output"); //$NON-NLS-1$
        command.add(outDir.getAbsolutePath());
        File androidJar = findAndroidJar(sdk);
        if (androidJar != null) {
          command.add("--lib"); //$NON-NLS-1$
          command.add(androidJar.getAbsolutePath());
        }
      } else {
        command.add("--dex"); //$NON-NLS-1$
        command.add("--output=" + new File(outDir, "classes.dex").getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
      }
      command.add(src.getAbsolutePath());
      run(command, src, progress.split(8));

      File[] dexFiles = FileUtils.listFiles(outDir, (dir, name) -> name.endsWith(DEX_SUFFIX));
      if (dexFiles.length == 0) {
        throw new IOException(NLS.bind(NLSMessages.AndroidUtils_dexFailed, src, "")); //$NON-NLS-1$
      }
      if (dst.getName().endsWith(DEX_SUFFIX)) {
        FileUtils.copy(new File(outDir, "classes.dex"), dst); //$NON-NLS-1$
      } else {
        boolean keepClasses = options != null && Boolean.TRUE.equals(options.get(KEEP_CLASSES));
        writeJar(src, dst, dexFiles, keepClasses);
      }
      progress.worked(2);
    } finally {
      FileUtils.delete(outDir);
    }
  }

  private static void run(List<String> command, File src, IProgressMonitor monitor) throws IOException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    process.getOutputStream().close();
    ProcessOutputReader output = new ProcessOutputReader(process.getInputStream(), "[dex] Output Reader"); //$NON-NLS-1$
    output.start();
    try {
      while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
        if (monitor.isCanceled()) {
          process.destroy();
          throw new OperationCanceledException();
        }
      }
    } catch (InterruptedException e) {
      process.destroy();
      Thread.currentThread().interrupt();
      throw new OperationCanceledException();
    }
    output.stopReader();
    if (process.exitValue() != 0) {
      throw new IOException(NLS.bind(NLSMessages.AndroidUtils_dexFailed, src, output.getOutput().trim()));
    }
  }

  /**
   * Copies the source jar's entries, without the class files unless they are kept, and adds the
   * dex files.
   */
  private static void writeJar(File src, File dst, File[] dexFiles, boolean keepClasses) throws IOException {
    ZipFile in = new ZipFile(src);
    ZipOutputStream out = null;
    try {
      out = new ZipOutputStream(new FileOutputStream(dst));
      for (Enumeration<? extends ZipEntry> entries = in.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        if ((!keepClasses && name.endsWith(".class")) || (name.indexOf('/') == -1 && name.endsWith(DEX_SUFFIX))) { //$NON-NLS-1$
          continue;
        }
        ZipEntry copy = new ZipEntry(name);
        copy.setTime(entry.getTime());
        out.putNextEntry(copy);
        if (!entry.isDirectory()) {
          InputStream data = in.getInputStream(entry);
          try {
            FileUtils.copy(data, out);
          } finally {
            FileUtils.close(data);
          }
        }
        out.closeEntry();
      }
      for (File dex : dexFiles) {
        out.putNextEntry(new ZipEntry(dex.getName()));
        InputStream data = new FileInputStream(dex);
        try {
          FileUtils.copy(data, out);
        } finally {
          FileUtils.close(data);
        }
        out.closeEntry();
      }
    } finally {
      FileUtils.close(out, in);
    }
  }

  /**
   * Returns the d8 (or the older dx) tool of the newest build tools that have one.
   */
  private static File findDexTool(String sdk) {
    File[] buildTools = FileUtils.listFiles(new File(sdk, "build-tools")); //$NON-NLS-1$
    Arrays.sort(buildTools, Comparator.comparing(File::getName, VERSION_ORDER).reversed());
    String suffix = PlatformUtils.isWindows() ? ".bat" : ""; //$NON-NLS-1$ //$NON-NLS-2$
    for (File dir : buildTools) {
      for (String name : new String[] { "d8", "dx" }) { //$NON-NLS-1$ //$NON-NLS-2$
        File tool = new File(dir, name + suffix);
        if (tool.isFile()) {
          return tool;
        }
      }
    }
    return null;
  }

  private static File findAndroidJar(String sdk) {
    for (String platform : getAndroidPlatforms(sdk)) {
      File jar = new File(sdk, "platforms/" + platform + "/android.jar"); //$NON-NLS-1$ //$NON-NLS-2$
      if (jar.isFile()) {
        return jar;
      }
    }
    return null;
  }

  /** Orders names by their numbers, e.g. android-9 before android-34 and 9.0.0 before 30.0.3. */
  private static final Comparator<String> VERSION_ORDER = (a, b) -> {
    String[] x = a.split("\\D+"); //$NON-NLS-1$
    String[] y = b.split("\\D+"); //$NON-NLS-1$
    for (int i = 0; i < Math.min(x.length, y.length); i++) {
      if (x[i].length() > 0 && y[i].length() > 0) {
        int c = Long.compare(Long.parseLong(x[i]), Long.parseLong(y[i]));
        if (c != 0) {
          return c;
        }
      }
    }
    return a.compareTo(b);
  };

  private static boolean isEmpty(String text) {
    return text == null || text.trim().length() == 0;
  }
}
