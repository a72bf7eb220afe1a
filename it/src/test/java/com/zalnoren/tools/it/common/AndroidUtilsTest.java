package com.zalnoren.tools.it.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.android.AndroidUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Assume;
import org.junit.Test;

/**
 * Runs the conversion against an SDK folder whose build tools hold a stand-in d8 script that writes
 * a fixed classes.dex into its --output folder.
 */
public class AndroidUtilsTest {

  @Test
  public void convertsToDexJarAndDexFile() throws Exception {
    Assume.assumeFalse(PlatformUtils.isWindows());
    File sdk = Files.createTempDirectory("sdk").toFile(); //$NON-NLS-1$
    IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.android.ide.eclipse.adt"); //$NON-NLS-1$
    try {
      File d8 = new File(sdk, "build-tools/34.0.0/d8"); //$NON-NLS-1$
      d8.getParentFile().mkdirs();
      Files.write(d8.toPath(), "#!/bin/sh\nprintf DEX > \"$2/classes.dex\"\n".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
      d8.setExecutable(true);
      new File(sdk, "platforms/android-9").mkdirs(); //$NON-NLS-1$
      new File(sdk, "platforms/android-34").mkdirs(); //$NON-NLS-1$
      prefs.put("com.android.ide.eclipse.adt.sdk", sdk.getAbsolutePath()); //$NON-NLS-1$
      assertArrayEquals(new String[] { "android-34", "android-9" }, //$NON-NLS-1$ //$NON-NLS-2$
          AndroidUtils.getAndroidPlatforms(AndroidUtils.getAndroidSdkLocation()));

      File src = new File(sdk, "bundle.jar"); //$NON-NLS-1$
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(src.toPath()))) {
        for (String name : new String[] { "META-INF/MANIFEST.MF", "p/A.class", "res.txt" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          out.putNextEntry(new JarEntry(name));
          out.write(1);
        }
      }
      File dexJar = new File(sdk, "dex.jar"); //$NON-NLS-1$
      AndroidUtils.convertToDex(src, dexJar, null);
      try (ZipFile zip = new ZipFile(dexJar)) {
        assertNotNull(zip.getEntry("META-INF/MANIFEST.MF")); //$NON-NLS-1$
        assertNotNull(zip.getEntry("res.txt")); //$NON-NLS-1$
        assertNotNull(zip.getEntry("classes.dex")); //$NON-NLS-1$
        assertNull(zip.getEntry("p/A.class")); //$NON-NLS-1$
      }
      AndroidUtils.convertToDex(src, dexJar, Collections.singletonMap("keep.classes", Boolean.TRUE), null); //$NON-NLS-1$
      try (ZipFile zip = new ZipFile(dexJar)) {
        assertNotNull(zip.getEntry("p/A.class")); //$NON-NLS-1$
      }
      File dex = new File(sdk, "classes.dex"); //$NON-NLS-1$
      AndroidUtils.convertToDex(src, dex, null);
      assertEquals("DEX", new String(Files.readAllBytes(dex.toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$
    } finally {
      prefs.remove("com.android.ide.eclipse.adt.sdk"); //$NON-NLS-1$
      FileUtils.delete(sdk);
    }
  }
}
