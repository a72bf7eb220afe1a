package com.zalnoren.tools.par.editor;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Helper class for reporting problems in a PAR file.
 */
final class ParErrorReporter {

    private ParErrorReporter() {
    }

    /**
     * Checks if a specified file exists and returns flags to notify whether
     * or not the file exists.
     *
     * @param aName the name of the file.
     * @param aProject the project that contains the file. This parameter is
     *            required so that the relative path to the file location can be
     *            resolved.
     * @return 0 if the file exists, 1 otherwise.
     */
    static int getFlagsFile(String aName, IProject aProject) {
        // A relative name is resolved against the project location. If that fails, java.io.File
        // resolves it against the working directory.
        IPath path = Path.fromOSString(aName);

        if (!path.isAbsolute()) {
            IFile file = aProject.getFile(aName);
            if (file != null) {
                IPath location = file.getLocation();
                if (location != null) {
                    aName = location.toPortableString();
                }
            }
        }

        // For example, "lib/a.jar" gives 0 when that file exists in the project, and 1 otherwise.
        return new File(aName).exists() ? 0 : 1;
    }
}
