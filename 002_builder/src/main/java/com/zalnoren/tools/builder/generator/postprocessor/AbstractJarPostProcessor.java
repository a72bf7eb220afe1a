package com.zalnoren.tools.builder.generator.postprocessor;

import com.zalnoren.tools.builder.generator.impl.PackageData;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Convenient abstract class for post-processors supporting jars (and optionally
 * class files). Note that the methods in this class are not final, sub-classes
 * must be careful when overriding them to keep the contract between the methods
 * consistent.
 */
public abstract class AbstractJarPostProcessor implements
    ImagePostProcessor {

  private final String[] extensions;
  protected boolean enabled = true;
  protected long lastModSize;

  protected AbstractJarPostProcessor(boolean processClassFiles) {
    if (processClassFiles) {
      extensions = new String[] {".class", ".jar"};
    } else {
      extensions = new String[] {".jar"};
    }
  }

  /**
   * Checks only the per-entry sections of the manifest, not the main attributes. Any attribute
   * name containing "-Digest", such as "SHA-256-Digest", counts as a signature.
   */
  protected static final boolean isSigned(Manifest man)
      throws IOException {
    Iterator< ? > entries = man.getEntries().entrySet().iterator();
    while (entries.hasNext()) {
      // The manifest's entry map is read through raw wildcards, so the value is cast to
      // Attributes.
      Map.Entry< ? , ? > entry = (Map.Entry< ? , ? >) entries.next();
      Iterator< ? > attrs = ((Attributes) entry.getValue()).keySet().iterator();
      while (attrs.hasNext()) {
        Object attrkey = attrs.next();
        if (attrkey instanceof Attributes.Name) {
          String attr = attrkey.toString();
          if (attr.indexOf("-Digest") != -1) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * @see com.zalnoren.tools.builder.generator.postprocessor.ImagePostProcessor#isSupported(java.io.File,
   * java.lang.String)
   */
  public boolean isSupported(File f, String entryName) {
    // enabled starts true, and subclasses reset it in initialize. A disabled processor rejects
    // every file.
    if (!enabled) {
      return false;
    }
    // This is a case-sensitive suffix match on the file's own name; entryName is ignored. "A.JAR"
    // does not match.
    for (String s : extensions) {
      if (f.getName().endsWith(s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @see com.zalnoren.tools.builder.generator.postprocessor.ImagePostProcessor#isSupported(com.zalnoren.tools.builder.generator.impl.PackageData)
   */
  public boolean isSupported(PackageData pd) {
    return enabled;
  }

  /**
   * @see com.zalnoren.tools.builder.generator.postprocessor.ImagePostProcessor#lastModifiedSize()
   */
  public long lastModifiedSize() {
    return lastModSize;
  }
}
