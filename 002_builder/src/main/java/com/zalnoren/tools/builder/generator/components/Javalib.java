package com.zalnoren.tools.builder.generator.components;

import com.zalnoren.tools.builder.PlatformComponent;
import com.zalnoren.tools.builder.ScriptComponent;
import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A Java library of a package ([javalibs] section), which may be limited to certain VMs and
 * platforms. A list that is still null means no limit on that side.
 */
public class Javalib {
  private static final String COMMON_VM_ID = "common"; //$NON-NLS-1$
  private final String location;
  private String targetLocation;
  private List<String> jvms;
  private List<PlatformModelImpl> platforms;
  private boolean excludedFromImage;
  private boolean optional;

  public Javalib(String location) {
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

  public void addJvm(String jvm) {
    if (jvms == null) {
      jvms = new ArrayList<String>();
    }
    if (!jvms.contains(jvm)) {
      jvms.add(jvm);
    }
  }

  /**
   * @return the VM ids, <code>null</code> if the library fits any VM
   */
  public List<String> getJvms() {
    return jvms;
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
   * @return the platforms, <code>null</code> if the library fits any platform
   */
  public List<PlatformModelImpl> getPlatforms() {
    return platforms;
  }

  /**
   * True when the library has no VM limit, names the "common" VM, or names one of the VMs.
   */
  public boolean isVmCompatible(List<ScriptComponent> vms) {
    if (jvms == null || jvms.contains(COMMON_VM_ID)) {
      return true;
    }
    for (ScriptComponent vm : vms) {
      if (jvms.contains(vm.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the library has no platform limit or one of its platforms matches one of the given.
   */
  public boolean isPlatformCompatible(List<PlatformComponent> selected) {
    return isCompatible(platforms, selected);
  }

  static boolean isCompatible(List<PlatformModelImpl> platforms, List<PlatformComponent> selected) {
    if (platforms == null) {
      return true;
    }
    for (PlatformModelImpl pm : platforms) {
      for (PlatformComponent platform : selected) {
        if (pm.matches(platform)) {
          return true;
        }
      }
    }
    return false;
  }

  public void setExcludedFromImage(boolean excludedFromImage) {
    this.excludedFromImage = excludedFromImage;
  }

  public boolean isExcludedFromImage() {
    return excludedFromImage;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }

  public boolean isOptional() {
    return optional;
  }

  @Override
  public String toString() {
    return location + ':' + jvms + "/" + platforms; //$NON-NLS-1$
  }
}
