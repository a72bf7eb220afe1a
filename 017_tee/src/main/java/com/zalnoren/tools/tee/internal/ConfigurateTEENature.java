package com.zalnoren.tools.tee.internal;

import com.zalnoren.tools.tee.internal.markers.TEEProjectManifestVerifier;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Configures a test project for the TEE: adds the TEE manifest verifier
 * ({@link TEEProjectManifestVerifier#BUILDER_ID}) to the build specification of the project, unless it is there.
 */
public final class ConfigurateTEENature implements IRunnableWithProgress {

  private final IProject project;

  /**
   * @param aProject
   *          the test project to configure
   */
  public ConfigurateTEENature(IProject aProject) {
    project = aProject;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
   */
  public void run(IProgressMonitor aMonitor) throws InvocationTargetException {
    try {
      IProjectDescription description = project.getDescription();
      ICommand[] commands = description.getBuildSpec();
      for (ICommand command : commands) {
        if (TEEProjectManifestVerifier.BUILDER_ID.equals(command.getBuilderName())) {
          return;
        }
      }
      ICommand verifier = description.newCommand();
      verifier.setBuilderName(TEEProjectManifestVerifier.BUILDER_ID);
      ICommand[] newCommands = new ICommand[commands.length + 1];
      System.arraycopy(commands, 0, newCommands, 0, commands.length);
      newCommands[commands.length] = verifier;
      description.setBuildSpec(newCommands);
      project.setDescription(description, aMonitor);
    } catch (CoreException e) {
      throw new InvocationTargetException(e);
    }
  }
}
