/*
 * Sets up project mbsRefactoring with folders images and other and a minimal image description,
 * and saves an mBS launch configuration whose template attribute holds that file's workspace
 * location. Three refactorings then run in order, each starting where the last left the file:
 * rename demo.img to base.img, move the file into other, and move other into images. After each
 * one the configuration is looked up by name, since the rename also changes its name. Its template
 * is compared with the expected workspace: path.
 */
package com.zalnoren.tools.it.mbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.builder.ModelHelper;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.junit.Test;

/**
 * Job 4: renaming or moving an image description, or moving its folder, through the workspace
 * refactorings updates the mBS launch configurations that name it (the registered participants).
 */
public class RefactoringTest {

  /**
   * The configuration attribute holding the image location, which the participants rewrite.
   */
  private static final String TEMPLATE = "mtoolkit.rlauncher.mbsemulator.bundles.template"; //$NON-NLS-1$

  @Test
  public void renameAndMoveUpdateConfigurations() throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("mbsRefactoring"); //$NON-NLS-1$
    project.create(null);
    project.open(null);
    IFolder images = project.getFolder("images"); //$NON-NLS-1$
    images.create(true, true, null);
    IFolder other = project.getFolder("other"); //$NON-NLS-1$
    other.create(true, true, null);
    IFile image = images.getFile("demo.img"); //$NON-NLS-1$
    // Only the description element is needed; the participants react to the file's path, not its
    // contents.
    image.create(new ByteArrayInputStream(
        "<elements version=\"2\"><element type=\"com.zalnoren.tools.builder.description\"/></elements>".getBytes()), //$NON-NLS-1$
        true, null);

    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    ILaunchConfigurationWorkingCopy wc = manager.getLaunchConfigurationType("org.eclipse.jdt.launching.remoteOsgi") //$NON-NLS-1$
        .newInstance(null, "demo.img on mBS"); //$NON-NLS-1$
    wc.setAttribute("mtoolkit.rlauncher.device.type", "com.zalnoren.tools.mbs"); //$NON-NLS-1$ //$NON-NLS-2$
    // For images/demo.img this gives the workspace form, which reads
    // workspace:/mbsRefactoring/images/base.img after the rename below.
    wc.setAttribute(TEMPLATE, ModelHelper.getWorkspaceDescriptionLocation(image.getFullPath()));
    wc.doSave();

    RenameResourceDescriptor rename = (RenameResourceDescriptor) RefactoringCore
        .getRefactoringContribution(RenameResourceDescriptor.ID).createDescriptor();
    rename.setResourcePath(image.getFullPath());
    rename.setNewName("base.img"); //$NON-NLS-1$
    perform(rename.createRefactoring(new RefactoringStatus()));
    // Looked up again, by its new name: renaming demo.img is expected to rename the configuration
    // from demo.img on mBS to base.img on mBS.
    ILaunchConfiguration config = find(manager, "base.img on mBS"); //$NON-NLS-1$
    assertEquals("workspace:/mbsRefactoring/images/base.img", config.getAttribute(TEMPLATE, "")); //$NON-NLS-1$ //$NON-NLS-2$

    // base.img moves from images to other; the configuration keeps its name, and only the path
    // changes.
    perform(move(images.getFile("base.img"), other)); //$NON-NLS-1$
    assertEquals("workspace:/mbsRefactoring/other/base.img", //$NON-NLS-1$
        find(manager, "base.img on mBS").getAttribute(TEMPLATE, "")); //$NON-NLS-1$ //$NON-NLS-2$

    // Moving the folder moves base.img with it: other/base.img becomes images/other/base.img, so
    // participants must follow folder moves as well as file moves.
    perform(move(other, images));
    assertEquals("workspace:/mbsRefactoring/images/other/base.img", //$NON-NLS-1$
        find(manager, "base.img on mBS").getAttribute(TEMPLATE, "")); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Builds a move refactoring of one resource into a folder, for either a file or a folder.
   */
  private static Refactoring move(IResource resource, IFolder destination) throws CoreException {
    MoveResourcesDescriptor move = (MoveResourcesDescriptor) RefactoringCore
        .getRefactoringContribution(MoveResourcesDescriptor.ID).createDescriptor();
    move.setResourcesToMove(new IResource[] { resource });
    move.setDestination(destination);
    return move.createRefactoring(new RefactoringStatus());
  }

  /**
   * Checks all conditions before performing the change, inside a workspace operation. isOK holds
   * only at OK severity, so a warning also fails the test.
   */
  private static void perform(Refactoring refactoring) throws CoreException {
    PerformRefactoringOperation op = new PerformRefactoringOperation(refactoring,
        CheckConditionsOperation.ALL_CONDITIONS);
    ResourcesPlugin.getWorkspace().run(op, null);
    assertTrue(op.getConditionStatus().toString(), op.getConditionStatus().isOK());
  }

  /**
   * The first configuration with this exact name is returned; none found fails the test with an
   * AssertionError.
   */
  private static ILaunchConfiguration find(ILaunchManager manager, String name) throws CoreException {
    for (ILaunchConfiguration config : manager.getLaunchConfigurations()) {
      if (config.getName().equals(name)) {
        return config;
      }
    }
    throw new AssertionError("no launch configuration " + name); //$NON-NLS-1$
  }
}
