package com.zalnoren.tools.rlauncher.maven;

import org.eclipse.m2e.core.project.IMavenProjectFacade;

/**
 * Utility class
 */
public final class MavenHelper {

  /**
   * Prefix for the key of the Maven bundle
   */
  public static final String PREFIX = "maven:";
  
  private MavenHelper() {
    // not intended
  }
  
  /**
   * Creates and returns Maven {@link com.zalnoren.tools.rlauncher.configuration.IBundle}'s key.
   * 
   * @param facade the project
   * @return the key of the project Maven bundle
   */
  public static String getBundleKey(IMavenProjectFacade facade) {
    // The key is the prefix followed by the workspace project name, e.g. project "core" gives
    // "maven:core".
    return new StringBuilder(PREFIX).append(
        facade.getProject().getName()).toString();
  }
}
