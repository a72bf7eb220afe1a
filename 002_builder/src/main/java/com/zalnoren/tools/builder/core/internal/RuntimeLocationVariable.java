/*
 * Resolves the dynamic variable to the builder base directory as a portable path string, ignoring
 * the variable and argument, and fails when no directory is available.
 */
package com.zalnoren.tools.builder.core.internal;

import com.zalnoren.tools.builder.BuilderCore;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolver for the OSGi Runtime location.
 */
public final class RuntimeLocationVariable implements IDynamicVariableResolver {

    /**
     * {@inheritDoc}
     */
    public String resolveValue(IDynamicVariable variable, String argument) throws CoreException {
        IPath runtime = BuilderCore.getBaseDir();
        if (runtime != null) {
            // Portable form uses forward slashes on every platform.
            return runtime.toPortableString();
        } else {
            // The exception's status carries this plug-in's id and ERROR severity.
            throw BuilderPlugin.newException(IStatus.ERROR, "Runtime location is not set", null);
        }
    }
}
