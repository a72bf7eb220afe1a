/*
 * Models a resource given by a file-system location with an "fs:" prefix and resolves it to a
 * File. getFilesystemLocation strips the prefix and substitutes string variables when a variable
 * manager is available. A relative result is resolved against the folder that holds the image
 * description.
 */
package com.zalnoren.tools.builder.internal.model;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.internal.processors.FileSystemResourceProcessor;
import com.zalnoren.tools.builder.spi.AbstractResourceModel;
import com.zalnoren.tools.builder.spi.ComponentBase;
import com.zalnoren.tools.common.PluginUtilities;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;

/**
 * Resource model for a file system location with the fs: scheme.
 */
public final class FileSystemResourceImpl extends AbstractResourceModel {

    public FileSystemResourceImpl(ComponentBase element) {
        super(element);
        validate();
    }

    /**
     * The raw location goes through FileSystemResourceProcessor.generateLocation before validate,
     * which then requires the "fs:" prefix.
     */
    public FileSystemResourceImpl(String location) {
        super(FileSystemResourceProcessor.generateLocation(location));
        validate();
    }

    public File getFilesystemLocation() throws IllegalStateException {
        String location = getLocation().substring("fs:".length()); //$NON-NLS-1$
        File resourceFile;

        try {
            // substitute variables in the location
            IStringVariableManager varManager = PluginUtilities.getStringVariableManager();
            if (varManager != null) {
                try {
                    // If substitution fails, the IllegalStateException thrown below is caught by
                    // the outer catch, so the unsubstituted location is used instead.
                    location = varManager.performStringSubstitution(location);
                } catch (CoreException e) {
                    throw new IllegalStateException("Cannot determine absolute location for resources, not attached to an image description", e);//$NON-NLS-1$
                }
            }

            resourceFile = new File(location);
        } catch (Exception e) {
            // use the location as it is
            resourceFile = new File(location);
        }

        // A relative location needs an attached image description. For example, "fs:data/x.cfg"
        // becomes data/x.cfg inside the folder ModelHelper.getContainingFolder returns for the
        // description's location.
        if (!resourceFile.isAbsolute()) {
            ImageDescription description = getImageDescription();
            if (description == null)
                throw new IllegalStateException("Cannot determine absolute location for resources, not attached to an image description"); //$NON-NLS-1$

            URI containingFolder;
            try {
                containingFolder = ModelHelper.getContainingFolder(description.getLocation());
            } catch (URISyntaxException e) {
                throw new IllegalStateException("Image description is not initialized with valid location", e); //$NON-NLS-1$
            }

            // new File(URI) accepts only an absolute, hierarchical file: URI, so a containing
            // folder with another scheme throws IllegalArgumentException here.
            resourceFile = new File(new File(containingFolder), location);
        }
        return resourceFile;
    }

    /**
     * 
     * @throws IllegalStateException
     *             if element doesn't specify location or the location
     *             doesn't start with the fs: scheme
     */
    private void validate() {
        String location = getLocation();
        if (location == null)
            throw new IllegalStateException("Filesystem resources must have location set"); //$NON-NLS-1$
        if (!location.startsWith("fs:")) //$NON-NLS-1$
            throw new IllegalStateException("Filesystem resource's location must start with fs: scheme"); //$NON-NLS-1$
    }
}
