package com.zalnoren.tools.builder.generator.components;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A native library of a package ([nativelibs] section) and the platforms it is built for.
 */
public class Nativelib {
  private final String location;
  private String targetLocation;
  private List<PlatformModelImpl> platforms;
  private boolean excluded;
  private boolean optional;

  public Nativelib(String location) {
    this.location = location;
  }

  /**
   * @return the location relative to the package base
   */
  public String getLocation() {
    return location;
  }

  /**
   * @return the location in the image relative to the package base, <code>null</code> for the
   *         same as {@link #getLocation()}
   */
  public String getTargetLocation() {
    return targetLocation;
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
   * @return the platforms, <code>null</code> only for an excluded library
   */
  public List<PlatformModelImpl> getPlatforms() {
    return platforms;
  }

  /**
   * True when one of the library's platforms matches one of the given.
   */
  public boolean isPlatformCompatible(List<PlatformComponent> selected) {
    return Javalib.isCompatible(platforms, selected);
  }

  public void setExcludedFromImage(boolean excluded) {
    this.excluded = excluded;
  }

  public boolean isExcluded() {
    return excluded;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public boolean isOptional() {
    return optional;
  }

  @Override
  public String toString() {
    return location + '/' + platforms;
  }
}
