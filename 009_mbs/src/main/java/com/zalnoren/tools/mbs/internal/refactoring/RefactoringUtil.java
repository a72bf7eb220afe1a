package com.zalnoren.tools.mbs.internal.refactoring;

import com.zalnoren.tools.builder.ModelHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;

/**
 * Finds emulator launch configurations that point at image descriptions and builds the changes
 * that retarget them.
 */
public final class RefactoringUtil {
  private static final String MBS_EMULATOR_TYPE = "com.zalnoren.tools.mbs"; //$NON-NLS-1$

  private RefactoringUtil() {
    super();
  }

  /**
   * Checks if the given file is Image Description
   * 
   * @param file the file to check
   * @return <code>true</code> if the specified file is image description
   */
  public static boolean isImageDescription(IFile file) {
    IContentDescription description = null;
    try {
      description = file.getContentDescription();
    } catch (CoreException e) {
      // An unreadable content description counts as "not an image description", so that file is
      // skipped instead of failing the refactoring.
      return false;
    }
    if (description == null)
      return false;
    IContentType contentType = description.getContentType();
    // Only an exact match on the content type id counts.
    if (contentType != null && "com.zalnoren.tools.builder.ui.imageDescription".equals(contentType.getId())) //$NON-NLS-1$
      return true;
    return false;
  }

  /**
   * Get all emulator configurations from workspace
   * 
   * @return an array of filtered launch configurations
   * @throws CoreException if there is a problem accessing the launch configurations
   */
  public static ILaunchConfiguration[] getEmulatorConfigurations() throws CoreException {
    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationType[] configurationTypes = manager.getLaunchConfigurationTypes();
    List<ILaunchConfiguration> emulatorConfigs = new ArrayList<ILaunchConfiguration>();
    for (int i = 0; i < configurationTypes.length; i++) {
      // Only launch types with this identifier prefix are scanned. A configuration without the
      // device type attribute defaults to "plainSocket", so it is never taken as an emulator.
      if (configurationTypes[i].getIdentifier().startsWith("org.eclipse.jdt.launching.remoteOsgi")) { //$NON-NLS-1$
        ILaunchConfiguration[] configs = manager.getLaunchConfigurations(configurationTypes[i]);
        for (int j = 0; j < configs.length; j++) {
          String configType = configs[j].getAttribute(
              "mtoolkit.rlauncher.device.type", //$NON-NLS-1$
              "plainSocket"); //$NON-NLS-1$
          if (MBS_EMULATOR_TYPE.equals(configType))
            emulatorConfigs.add(configs[j]);
        }
      }
    }
    return emulatorConfigs.toArray(new ILaunchConfiguration[emulatorConfigs.size()]);
  }

  /**
   * Creates a change from the given list of changes with the specified label.
   * 
   * @param changes the list of changes
   * @param changeLabel the label
   * @return <code>null</code> if the list is empty, its only change if it holds one, otherwise a composite change
   *         from the given list of changes with the specified label
   */
  public static Change createChangeFromList(List<Change> changes, String changeLabel) {
    int nbChanges = changes.size();
    if (nbChanges == 0)
      return null;
    else if (nbChanges == 1)
      return changes.get(0);
    else
      return new CompositeChange(changeLabel, changes.toArray(new Change[changes.size()]));
  }

  /**
   * Creates changes for all emulator configurations that have image description under the specified container.
   * 
   * @param container the container being moved or renamed
   * @param newProjectName the new name of the container when renaming, or the destination path when moving
   * @param rename <code>true</code> if renaming the container or <code>false</code> if only moving it.
   * @return the change, or <code>null</code> if there is nothing to change
   * @throws CoreException 
   */
  public static Change createChangesForContainer(IContainer container, String newProjectName, boolean rename)
      throws CoreException {
    String toReplace;
    String replaceWith;
    // Rename example: "/p/img" renamed to "pics" gives toReplace "/p/img" and replaceWith
    // "/p/pics". Move example: toReplace is the parent "/p" and replaceWith is the destination,
    // e.g. "/q". So "/p/img/a.xml" becomes "/q/img/a.xml".
    if (rename) {
      toReplace = container.getFullPath().toPortableString();
      replaceWith = container.getFullPath().removeLastSegments(1).append(newProjectName).toPortableString();
    } else {
      toReplace = container.getFullPath().removeLastSegments(1).toPortableString();
      replaceWith = newProjectName;
    }

    List<Change> changes = new ArrayList<Change>();
    List<IFile> allFiles = new ArrayList<IFile>();
    ILaunchConfiguration[] configs = getEmulatorConfigurations();
    // Configurations are read once and checked against every image description found under the
    // container, at any depth.
    getAllImageDescriptions(container, allFiles);

    for (IFile candidate : allFiles) {
      String imageLocation = ModelHelper.getWorkspaceDescriptionLocation(candidate.getFullPath());
      for (int j = 0; j < configs.length; j++) {
        String oldImageLocation = configs[j].getAttribute(
            "mtoolkit.rlauncher.mbsemulator.bundles.template", //$NON-NLS-1$
            (String) null);
        // Both sides are in workspace description form, the same form perform() writes. A
        // configuration without the attribute yields null and never matches.
        if (imageLocation.equals(oldImageLocation)) {
          IPath oldImagePath = candidate.getFullPath();
          String oldPortablePath = oldImagePath.toPortableString();
          // only the leading container part of the path is replaced
          IPath newPath = Path.fromPortableString(oldPortablePath.startsWith(toReplace)
              ? replaceWith + oldPortablePath.substring(toReplace.length())
              : oldPortablePath.replace(toReplace, replaceWith));
          // Forward change: the rename is dropped if the new configuration name already exists.
          changes.add(new EmulatorConfigurationChange(configs[j], oldImagePath, newPath, false));
        }
      }
    }
    return createChangeFromList(
        changes, RefactoringMessages.RefactoringUtil_Emulator_LaunchConfig_Update);
  }

  /**
   * Creates changes for emulator configurations that have the old image description and change them with the newly one.
   * 
   * @param oldImageFile the old image description location
   * @param newImageFile the location of new image description
   * @return the change, or <code>null</code> if there is nothing to change
   * @throws CoreException
   */
  public static Change createChangesForImageDescription(IPath oldImageFile, IPath newImageFile) throws CoreException {
    List<Change> changes = new ArrayList<Change>();
    ILaunchConfiguration[] configs = getEmulatorConfigurations();
    // Only configurations whose template attribute equals this exact location get a change. With
    // none, the result is null.
    String imageLocation = ModelHelper.getWorkspaceDescriptionLocation(oldImageFile);
    for (int i = 0; i < configs.length; i++) {
      String oldImageLocation = configs[i].getAttribute(
          "mtoolkit.rlauncher.mbsemulator.bundles.template", //$NON-NLS-1$
          (String) null);
      if (imageLocation.equals(oldImageLocation))
        changes.add(new EmulatorConfigurationChange(configs[i], oldImageFile, newImageFile, false));
    }
    return createChangeFromList(
        changes, RefactoringMessages.RefactoringUtil_Emulator_LaunchConfig_Update);
  }

  /**
   * Collects image descriptions depth-first into result and recurses into every nested container.
   */
  private static void getAllImageDescriptions(IContainer root, List<IFile> result) throws CoreException {
    IResource[] members = root.members();
    for (int i = 0; i < members.length; i++) {
      if (members[i] instanceof IFile && isImageDescription((IFile) members[i]))
        result.add((IFile) members[i]);
      else if (members[i] instanceof IContainer)
        getAllImageDescriptions((IContainer) members[i], result);
    }
  }
}
