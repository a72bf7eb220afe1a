package com.zalnoren.tools.builder.generator.components;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A bundle entry of a package ([bundles] section): its jar location and the directives given for
 * it. The symbolic name and version are filled in from the jar's manifest once it is found.
 */
public class ParsedBundleInfo {
  private final String location;
  private List<PlatformModelImpl> platforms;
  private boolean excludedFromImage;
  private boolean optional;
  private String linkedBundle;
  private Integer startlevel;
  private String activation;
  private String bootIni;
  private String symName;
  private String version;

  public ParsedBundleInfo(String location) {
    this.location = location;
  }

  /**
   * @return the jar location, e.g. "bundles/a.jar"
   */
  public String getLocation() {
    return location;
  }

  public void setExcludeFromImage(boolean excluded) {
    this.excludedFromImage = excluded;
  }

  public boolean isExcludedFromImage() {
    return excludedFromImage;
  }

  public void addPlatforms(List<PlatformModelImpl> pms) {
    if (platforms == null) {
      platforms = new ArrayList<PlatformModelImpl>();
    }
    for (PlatformModelImpl pm : pms) {
      if (!platforms.contains(pm)) {
        platforms.add(pm);
      }
    }
  }

  /**
   * @return the platforms the jar is for, <code>null</code> for every platform
   */
  public List<PlatformModelImpl> getPlatforms() {
    return platforms;
  }

  /**
   * True when the entry has no platform limit or one of its platforms matches one of the given.
   */
  public boolean isPlatformCompatible(List<PlatformComponent> selected) {
    return Javalib.isCompatible(platforms, selected);
  }

  /**
   * @param linkedBundle the symbolic name of the bundle this jar implements
   */
  public void setLinkedBundle(String linkedBundle) {
    this.linkedBundle = linkedBundle;
  }

  public String getLinkedBundle() {
    return linkedBundle;
  }

  public void setStartlevel(int startlevel) {
    this.startlevel = Integer.valueOf(startlevel);
  }

  /**
   * @return the start level, <code>null</code> if none was given
   */
  public Integer getStartlevel() {
    return startlevel;
  }

  public void setActivation(String activation) {
    this.activation = activation;
  }

  public String getActivation() {
    return activation;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public boolean isOptional() {
    return optional;
  }

  /**
   * @return the boot ini the bundle goes to, <code>null</code> for the default one
   */
  public String getBootIni() {
    return bootIni;
  }

  public void setSymName(String symName) {
    this.symName = symName;
  }

  public String getSymName() {
    return symName;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return location;
  }
}
