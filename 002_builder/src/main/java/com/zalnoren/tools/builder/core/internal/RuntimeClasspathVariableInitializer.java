package com.zalnoren.tools.builder.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The OSGi Runtime classpath variable initializer. The variable is initialized
 * when a Java project is asked for its classpath.
 */
public final class RuntimeClasspathVariableInitializer extends ClasspathVariableInitializer {

    /**
     * The name of the variable.
     */
    public static final String VAR_MBS_ROOT = "MBS_ROOT"; //$NON-NLS-1$

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(String variable) {
        // JDT may call this for any variable the initializer is registered for. Other names are
        // left untouched.
        if (VAR_MBS_ROOT.equals(variable)) {
            // Resolve location
            IPath location = BuilderPlugin.getBaseDir();
            try {
                // Removing the variable makes classpath entries that use MBS_ROOT unresolved until
                // a location is set.
                if (location != null) {
                    // Set classpath variable
                    JavaCore.setClasspathVariable(VAR_MBS_ROOT, location, new NullProgressMonitor());
                } else {
                    // Remove classpath variable
                    JavaCore.removeClasspathVariable(VAR_MBS_ROOT, new NullProgressMonitor());
                }
            } catch (JavaModelException e) {
                BuilderPlugin.error(e.getMessage(), e);
            }
        }
    }
}
