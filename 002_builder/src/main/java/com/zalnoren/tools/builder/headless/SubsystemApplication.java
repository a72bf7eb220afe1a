/*
 * Runs a headless command-line tool that carries out workspace commands in argument order and can
 * export a subsystem from a project. The static start performs -tp, -import, -delete and
 * -deleteAll as it meets them and collects -input and -output. When both are present, it finds the
 * project by workspace name or by file location and hands a SubsystemModel for it to
 * SubsystemExporter. The instance start then saves the workspace and returns the static method's
 * exit code.
 */
package com.zalnoren.tools.builder.headless;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemExporter;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemModel;
import com.zalnoren.tools.builder.spi.HeadlessApplication;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;

public final class SubsystemApplication extends HeadlessApplication {

    /**
     * The workspace is saved even after a failure, because the static start catches every
     * Throwable and returns EXIT_FAILED instead of throwing.
     */
    @Override
    public Object start(final IApplicationContext context) throws Exception {
        // generate the subsystem
        Object result = SubsystemApplication.start();

        // save workspace
        ResourcesPlugin.getWorkspace().save(true, null);

        return result;
    }

    private static Object start() throws Exception {
        final String[] argsArray = Platform.getApplicationArgs();
        String input = null;
        String output = null;
        try {
            // Records whether any workspace command ran, which decides whether a missing -input or
            // -output is an error.
            boolean hasCmd = false;
            // Value options consume their value by post-incrementing i. Commands run in the order
            // given, e.g. "-deleteAll -import p" deletes first and then imports. Unknown arguments
            // only produce a warning.
            for (int i = 0; i < argsArray.length; i++) {
                // check for debugging
                if ("-subsystem.debug".equals(argsArray[i])) { //$NON-NLS-1$
                    // These flags are static fields of HeadlessApplication, so they are already
                    // set when any later command in the list runs.
                    HeadlessApplication.debug = true;
                }
                // disable warnings
                else if ("-subsystem.disableWarnings".equals(argsArray[i])) { //$NON-NLS-1$
                    HeadlessApplication.warning = false;
                }
                // set target platform
                else if ("-tp".equals(argsArray[i])) { //$NON-NLS-1$
                    // Passing i++ hands the option's index to getStringArg and then moves i onto
                    // the value, so the loop's own increment lands on the next option.
                    String tp = SubsystemApplication.getStringArg(argsArray, i++);
                    setTP(tp);
                    hasCmd = true;
                }
                // import project
                else if ("-import".equals(argsArray[i])) { //$NON-NLS-1$
                    String project = SubsystemApplication.getStringArg(argsArray,
                            i++);
                    IPath location = Path.fromOSString(project);
                    importProject(location);
                    hasCmd = true;
                }
                // delete project
                else if ("-delete".equals(argsArray[i])) { //$NON-NLS-1$
                    String project = SubsystemApplication.getStringArg(argsArray,
                            i++);
                    deleteProject(project);
                    hasCmd = true;
                }
                // delete all projects
                else if ("-deleteAll".equals(argsArray[i])) { //$NON-NLS-1$
                    deleteAllProjects();
                    hasCmd = true;
                }
                // get the command parameter and its value
                else if ("-input".equals(argsArray[i])) { //$NON-NLS-1$
                    input = SubsystemApplication.getStringArg(argsArray, i++);
                } else if ("-output".equals(argsArray[i])) { //$NON-NLS-1$
                    output = SubsystemApplication.getStringArg(argsArray, i++);
                } else
                    warning("Unknown command line parameter: " + argsArray[i]); //$NON-NLS-1$
            }

            // Without both -input and -output the run succeeds if at least one command ran. For
            // example, "-deleteAll" alone returns EXIT_OK, while "-input p" alone prints usage and
            // fails.
            if (input == null || output == null) {
                if (!hasCmd) {
                    SubsystemApplication.usage();
                    throw new Exception("Missing command line parameter"); //$NON-NLS-1$
                }
                return EXIT_OK;
            }

            // inform the user about generation details.
            SubsystemApplication
                    .debug("Generating application using the following parameters:"); //$NON-NLS-1$
            SubsystemApplication.debug("\tInput:  " + input); //$NON-NLS-1$
            SubsystemApplication.debug("\tOutput: " + output); //$NON-NLS-1$

            IProject project;
            // first try the workspace
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            // A single path segment such as "myproject" is tried first as a workspace project
            // name. A value containing a separator is not a valid segment and goes straight to the
            // location lookup.
            project = Path.ROOT.isValidSegment(input) ? workspace.getRoot().getProject(input) : null;
            if (project == null || !project.exists()) {
                // then treat input as absolute path
                IPath path = Path.fromOSString(input);
                // getFileForLocation returns null when the path lies outside the workspace root,
                // which ends the run with FileNotFoundException. Otherwise the project containing
                // that file is exported.
                IFile file = workspace.getRoot().getFileForLocation(path);
                if (file == null)
                    throw new FileNotFoundException(input);
                project = file.getProject();
            }

            SubsystemExporter exporter = new SubsystemExporter();
            File dest = new File(output);
            SubsystemModel model = new SubsystemModel(project);
            exporter.export(model, dest, null, null);

            SubsystemApplication.debug("Subsystem successfully generated.");//$NON-NLS-1$

        } catch (final Throwable t) {
            // Only the throwable's string form is printed, without a stack trace.
            System.err.println(t);
            return SubsystemApplication.EXIT_FAILED;
        }
        return SubsystemApplication.EXIT_OK;
    }

    /**
     * Prints information on how the application is launched
     */
    private static void usage() {
        System.err
                .println("Usage: SubsystemApplication -input <input-file> -output <output-file> [-tp <target-platform>] [-import <project>] [-delete <project>] [-deleteAll]"); //$NON-NLS-1$
    }
}
