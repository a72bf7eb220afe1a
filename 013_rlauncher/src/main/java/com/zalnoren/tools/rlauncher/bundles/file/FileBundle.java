package com.zalnoren.tools.rlauncher.bundles.file;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ManifestUtils;
import com.zalnoren.tools.rlauncher.RLauncherPlugin;
import com.zalnoren.tools.rlauncher.configuration.AbstractBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundlesListProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class represents a file bundle.
 * 
 */
public abstract class FileBundle extends AbstractBundle {

  /**
   * The constant used by the file bundles provider
   * that identifies the file bundles keys.
   */
  public static final String FILE_PREFIX = "file:";

  /** The file bundle key. */
  private final String key;

  /** The file where the bundle is located. */
  protected final File file;

  /** Specifies whether the bundle was parsed. */
  private boolean isBundleParsed;

  /** The bundle symbolic name. */
  private String cachedSymbolicName;
  /** The bundle version. */
  private String cachedVersion;

  /**
   * Constructs a file bundle using the specified key and /
   * file and the associated bundles list provider.
   *
   * @param key       the file bundle key.
   * @param file      the file where the bundle is located.
   * @param provider  the associated provider.
   */
  protected FileBundle(String key, File file, IBundlesListProvider provider) {
    super(provider);
    this.key = key;
    this.file = file;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getKey()
   */
  public String getKey() {
    return key;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getSymbolicName()
   */
  public String getSymbolicName() {
    // Parsing happens on first use. The first call to either getter reads both values from the
    // manifest.
    this.parseBundle();
    return this.cachedSymbolicName;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.rlauncher.configuration.IBundle#getVersion()
   */
  public String getVersion() {
    // Returns null when the file cannot be read or has no manifest.
    this.parseBundle();
    return this.cachedVersion;
  }

  /**
   * Reads the bundle symbolic name and version from the
   * manifest of the bundle file, once.
   */
  private synchronized void parseBundle() {
    // The method is synchronized, so concurrent first calls open the file only once and see both
    // values set together.
    if (this.isBundleParsed) {
      return;
    }
    // The flag is set before the file is opened. A missing, unreadable or manifest-less file is
    // therefore tried only once, and the symbolic name and version then stay null for good.
    this.isBundleParsed = true;

    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(this.file);

      ZipEntry entry = zipFile.getEntry("META-INF/MANIFEST.MF");
      if (entry != null) {
        InputStream is = zipFile.getInputStream(entry);
        Map<String, String> mainifestHeaders = ManifestUtils.getManifestHeaders(is);

        this.cachedSymbolicName = ManifestUtils.getBundleSymbolicName(mainifestHeaders);
        this.cachedVersion = ManifestUtils.getBundleVersion(mainifestHeaders);
      }
    } catch (IOException ioe) {
      // A read failure is logged, not thrown, so callers just get null values.
      RLauncherPlugin.error(ioe.getMessage(), ioe);
    } finally {
      // This runs even when the ZipFile constructor threw, in which case the array holds null.
      // Closing the zip file also closes the manifest stream opened from it.
      FileUtils.close(new ZipFile[] { zipFile });
    }
  }

}
