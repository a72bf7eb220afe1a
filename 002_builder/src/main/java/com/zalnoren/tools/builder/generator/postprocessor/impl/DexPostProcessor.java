/*
 * Converts jars to Dalvik archives when the image has a script component whose id starts with
 * "dalvik", ignoring case. initialize derives two flags from the script components: enabled, for a
 * Dalvik target, and keepClasses, for any other target. The constructor passes false, so only
 * names ending in .jar are supported. modifyAndOpen hands each jar to AndroidUtils.convertToDex,
 * writing into a temporary jar. It records that jar's length in lastModSize. A jar without a
 * manifest is returned unchanged.
 */
package com.zalnoren.tools.builder.generator.postprocessor.impl;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.generator.impl.InstallationData;
import com.zalnoren.tools.builder.generator.impl.PackageData;
import com.zalnoren.tools.builder.generator.postprocessor.AbstractJarPostProcessor;
import com.zalnoren.tools.builder.generator.postprocessor.PostProcessorException;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.android.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Converts archives to Dalvik archives (if necessary)
 */
public final class DexPostProcessor extends AbstractJarPostProcessor {

  private static final String DALVIK_ID = "dalvik";

  private boolean keepClasses;

  public DexPostProcessor() {
    super(false);
  }

  public void initialize(InstallationData install, List<PackageData> packages,
      ImageDescription image, Map<String, Object> options)
      throws PostProcessorException {
    // Both flags are reset on every call, so initializing for a new image never keeps the previous
    // image's settings.
    enabled = false;
    keepClasses = false;
    List<ScriptComponent> scripts = image
        .getComponents(ScriptComponent.class);
    for (ScriptComponent script : scripts) {
      // Lower-casing the id lets ids such as "Dalvik-main" match as well.
      if (script.getId().toLowerCase().startsWith(DALVIK_ID)) {
        enabled = true;
      } else {
        // another VM is targeted too, so the class files must stay
        keepClasses = true;
      }
    }
  }

  public InputStream modifyAndOpen(File f, String entryName)
      throws IOException, PostProcessorException {
    File modified = convertArchive(f);
    lastModSize = modified.length();
    return new FileInputStream(modified);
  }

  private File convertArchive(File f) throws IOException {
    // The jar is opened only to check for a manifest and is closed again before the conversion
    // reads the file.
    JarFile jar = new JarFile(f);
    try {
      Manifest mf = jar.getManifest();
      if (mf == null) {
        return f;
      }
    } finally {
      FileUtils.close((ZipFile) jar);
    }
    File tmp = File.createTempFile("ig-dex", ".jar");
    tmp.deleteOnExit();
    // The map is empty unless keepClasses is set; then it holds only the keep.classes flag.
    Map<String, Object> options = new Hashtable<String, Object>(1);
    if (keepClasses) {
      options.put("keep.classes", Boolean.TRUE);
    }
    AndroidUtils.convertToDex(f, tmp, options, new NullProgressMonitor());
    return tmp;
  }
}
