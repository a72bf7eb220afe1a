package com.zalnoren.tools.builder.ant;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemExporter;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * The <code>SubsystemExportTask</code> class defines access to the {@link SubsystemExporter} 
 * utility to export the subsystem model of a project to an output file.
 *
 */
public final class SubsystemExportTask extends Task {
  /**
   * The <code>project</code> attribute.
   */
  private String project;
  /**
   * The <code>output</code> attribute.
   */
  private File output;

  /**
   * Sets the <code>project</code> constraint.
   * 
   * @param project The <code>project</code> attribute.
   */
  public void setProject(String project) {
    this.project = project;
  }

  /**
   * Sets the <code>output</code> constraint.
   * 
   * @param output The <code>output</code> attribute.
   */
  public void setOutput(File output) {
    this.output = output;
  }

  /**
   * @see org.apache.tools.ant.Task#execute()
   */
  public void execute() throws BuildException {
    // Both attributes are required and are checked before the workspace is touched.
    if (project == null) {
      throw new BuildException("project parameter is required");
    }
    if (output == null) {
      throw new BuildException("output parameter is required");
    }

    log("Generating application using the following parameters:");
    log(new StringBuilder("Input:  ").append(project).toString());
    log(new StringBuilder("Output: ").append(output).toString());

    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    try {
      // the builder of the runtime location brings the component processors (target platform bundles)
      BuilderCore.retrieveDefaultBuilderSync(new NullProgressMonitor());
      // A value of more than one segment is a path; a project handle is returned even for a name
      // with no project, so the exists() check decides whether to treat the value as a path too.
      IProject curProj = Path.ROOT.isValidSegment(project) ? workspace.getRoot().getProject(project) : null;
      
      if ((curProj == null) || !curProj.exists()) {
        IPath projectPath = Path.fromOSString(project);
        // Null when the path does not lie inside the workspace. The resulting
        // FileNotFoundException is an IOException and becomes a BuildException below.
        IFile descFile = workspace.getRoot().getFileForLocation(projectPath);
      
        if (descFile == null) {
          throw new FileNotFoundException(project);
        }
      
        // Uses the project that contains the file found at that location.
        curProj = descFile.getProject();
      }
    
      SubsystemExporter exporter = new SubsystemExporter();
      SubsystemModel model = new SubsystemModel(curProj);
      exporter.export(model, output, null, null);
    } catch (CoreException e) {
      throw new BuildException(e.getMessage(), e);
    } catch (IOException e) {
      throw new BuildException(e.getMessage(), e);
    }
  }
}
