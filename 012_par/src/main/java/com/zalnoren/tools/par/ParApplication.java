/*
 * Headless application that reads its command-line arguments and runs the workspace commands they
 * name: setting the target platform, importing a project, or deleting one or all projects. When
 * both input and output are given, it resolves the input to a workspace project and exports it
 * with ParExporter to the output file. The inner start reports problems as a status code rather
 * than throwing, and the outer start then saves the workspace.
 */
package com.zalnoren.tools.par;

import com.zalnoren.tools.builder.spi.HeadlessApplication;
import com.zalnoren.tools.par.wizard.ParExporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;

@SuppressWarnings("nls")
public final class ParApplication extends HeadlessApplication {

  public Object start(IApplicationContext aContext) throws Exception {
    Object result = start();
    // This runs after a failed run too, because the inner start turns failures into EXIT_FAILED
    // instead of throwing. Passing true requests a full save, so projects imported or deleted by
    // the commands are persisted.
    ResourcesPlugin.getWorkspace().save(true, null);
    return result;
  }

  /**
   * Main entry for the PAR Generator application.
   * 
   * @return status code
   */
  private static Object start() throws Exception {
    String[] args = Platform.getApplicationArgs();

    String inputLocation = null;
    String outputLocation = null;
    try {
      boolean hasCmd = false;
      // Options are handled in command-line order, so commands such as -import and -delete take
      // effect as they are met. For options that take a value, getStringArg receives the option's
      // index, and the i++ then skips the value so it is not read as an option.
      for (int i = 0; i < args.length; i++) {
        if ("-par.debug".equals(args[i])) {
          debug = true;
          continue;
        }
        if ("-par.disableWarnings".equals(args[i])) {
          warning = false;
          continue;
        }
        if ("-tp".equals(args[i])) {
          String arg = getStringArg(args, i++);
          setTP(arg);
          hasCmd = true;
          continue;
        }
        if ("-import".equals(args[i])) {
          String arg = getStringArg(args, i++);
          IPath path = Path.fromOSString(arg);
          importProject(path);
          hasCmd = true;
          continue;
        }
        if ("-delete".equals(args[i])) {
          String arg = getStringArg(args, i++);
          deleteProject(arg);
          hasCmd = true;
          continue;
        }
        if ("-deleteAll".equals(args[i])) {
          deleteAllProjects();
          hasCmd = true;
          continue;
        }
        if ("-input".equals(args[i])) {
          inputLocation = getStringArg(args, i++);
          continue;
        }
        if ("-output".equals(args[i])) {
          outputLocation = getStringArg(args, i++);
          continue;
        }
        // An unknown option only raises a warning; the loop goes on and the run is not stopped.
        warning("Unknown command line parameter: " + args[i]);
      }

      // Without both -input and -output, a run that executed at least one command counts as
      // success. A run with neither a command nor an export prints usage and fails.
      if (inputLocation == null || outputLocation == null) {
        if (hasCmd) {
          return EXIT_OK;
        }
        usage();
        throw new Exception("Missing command line parameter");
      }

      debug("Generating application using the following parameters:");
      debug("\tInput:  " + inputLocation);
      debug("\tOutput: " + outputLocation);

      IWorkspace workspace = ResourcesPlugin.getWorkspace();

      // The input is first tried as a project name. isValidSegment rejects values that contain a
      // separator, so "myPar" names a project while "/ws/myPar/META-INF/provisioning.xml" falls
      // through to the location lookup below.
      IProject project = Path.ROOT.isValidSegment(inputLocation) ? workspace.getRoot().getProject(inputLocation) : null;
      if (project == null || !project.exists()) {
        IPath fullPath = Path.fromOSString(inputLocation);
        // getFileForLocation maps a file-system location to the workspace file under it. It
        // returns null when the location lies outside every project, which is then reported as a
        // FileNotFoundException.
        IFile file = workspace.getRoot().getFileForLocation(fullPath);
        if (file == null) {
          throw new FileNotFoundException(inputLocation);
        }
        project = file.getProject();
      }

      // The export runs with no extra options and a monitor that reports nothing.
      ParExporter.exportPar(project, new File(outputLocation), Collections.EMPTY_MAP, new NullProgressMonitor());

      debug("Application successfully generated.");
    } catch (Throwable t) {
      System.err.println(t);
      return EXIT_FAILED;
    }

    return EXIT_OK;
  }

  private static void usage() {
    System.err.println("Usage: ParApplication -input <input-file> -output <output-file> [-tp <target-platform>] [-import <project>] [-delete <project>] [-deleteAll]"); //$NON-NLS-1$
  }

}
