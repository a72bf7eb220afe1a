package com.zalnoren.tools.builder.generator.components;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.spi.AbstractBundleModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bundle of the OSGi runtime installation (a jar in a package's bundles directory). Its
 * location is the jar's path relative to the package base, e.g. "bundles/a.jar". The package
 * metadata may give platform-specific implementation jars for it (entries with
 * <code>linked-bundle</code>), which {@link #getLocation(List)} prefers for a matching platform.
 */
public class SDKBundle extends AbstractBundleModel {

  /** The jars of this bundle, by location, with their metadata entries. */
  private final Map<String, ParsedBundleInfo> jars = new LinkedHashMap<String, ParsedBundleInfo>();

  private final String bundleType;

  private String pkgId;

  private String symbolicName;

  private String version;

  /**
   * @param uriLocation the location of the jar
   * @param type "host" or "fragment"
   */
  public SDKBundle(String uriLocation, String type) {
    super(uriLocation);
    this.bundleType = type;
  }

  /**
   * Adds a jar of this bundle with its metadata entry.
   */
  public void addJar(String relLocation, ParsedBundleInfo info) {
    jars.put(relLocation, info);
  }

  public void setPkgId(String pkgId) {
    this.pkgId = pkgId;
  }

  /**
   * @return the id of the package whose metadata lists this bundle, <code>null</code> if none
   */
  public String getPkgId() {
    return pkgId;
  }

  public void setSymbolicName(String symbolicName) {
    this.symbolicName = symbolicName;
  }

  public String getSymbolicName() {
    return symbolicName;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  public String getBundleType() {
    return bundleType;
  }

  /**
   * @return <code>true</code> if the metadata marks the bundle optional
   */
  public boolean isOptional() {
    ParsedBundleInfo info = jars.get(getLocation());
    return info != null && info.isOptional();
  }

  /**
   * @return <code>true</code> if the metadata excludes the bundle from images
   */
  public boolean isExcludedFromImage(List<PlatformComponent> platforms) {
    ParsedBundleInfo info = jars.get(getLocation());
    return info != null && info.isExcludedFromImage();
  }

  /**
   * Returns the jar to put in an image for the given platforms: a linked implementation jar made
   * for one of them, else the bundle's own jar if it fits them, else <code>null</code> (no
   * implementation for these platforms).
   */
  public String getLocation(List<PlatformComponent> platforms) {
    String own = getLocation();
    for (Map.Entry<String, ParsedBundleInfo> jar : jars.entrySet()) {
      ParsedBundleInfo info = jar.getValue();
      if (!jar.getKey().equals(own) && !info.isExcludedFromImage() && info.getPlatforms() != null
          && info.isPlatformCompatible(platforms)) {
        return jar.getKey();
      }
    }
    ParsedBundleInfo info = jars.get(own);
    if (info == null || info.isPlatformCompatible(platforms)) {
      return own;
    }
    return null;
  }
}
