/*
 * Holds the localized strings shown by the refactoring changes and participants; the static block
 * fills each public static field from the message bundle named by BUNDLE_NAME when the class first
 * loads, matching fields to keys by name.
 */
package com.zalnoren.tools.mbs.internal.refactoring;

import org.eclipse.osgi.util.NLS;

public final class RefactoringMessages extends NLS {
  private static final String BUNDLE_NAME = "com.zalnoren.tools.mbs.internal.refactoring.RefactoringMessages"; //$NON-NLS-1$
  
  public static String EmulatorConfigurationChange_RenameLaunchConfig;
  public static String EmulatorConfigurationChange_UpdateLaunchConfig;
  public static String EmulatorConfigurationChange_ConfigNotExists;
  public static String RefactoringUtil_Emulator_LaunchConfig_Update;
  public static String TargetImageContainerMoveParticipiant_Name;
  public static String TargetImageContainerRenameParticipiant_Name;
  public static String TargetImageMoveParticipiant_Name;
  public static String TargetImageRenameParticipiant_Name;
  static {
    NLS.initializeMessages(BUNDLE_NAME, RefactoringMessages.class);
  }
}
