/*
 * Decides whether a workspace object can be offered as a Par installation item, and wraps it as
 * one. Both public entry points first run the same adaptation: an existing file named exactly
 * provisioning.xml is replaced by its project, and anything else passes through unchanged.
 * isCapable then accepts only projects that carry the Par nature. getInstallationItem wraps any
 * project the adaptation yields in a ParItem without checking the nature again.
 */
package com.zalnoren.tools.par.wizard;

import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;
import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Provides <code>Par</code> items that could be included to installation.
 */
public final class ParInstallationProvider implements InstallationItemProvider {

    public boolean isCapable(Object aResource) {
        // After adaptation, a selected provisioning.xml counts as its enclosing project.
        aResource = adaptItem(aResource);
        if (aResource instanceof IProject) {
            return isProjectSupported((IProject) aResource);
        }
        return false;
    }

    public InstallationItem getInstallationItem(Object aResource) {
        aResource = adaptItem(aResource);
		// No nature check is made here: any IProject is wrapped, and every other object gives
		// null.
		if (aResource instanceof IProject) {
			return new ParItem((IProject) aResource);
		}
		return null;
    }

    private static Object adaptItem(Object aResource) {
        // The name match is exact and case-sensitive, so a file named Provisioning.xml stays an
        // IFile and is rejected by the callers.
        if (aResource instanceof IFile) {
            IFile file = (IFile) aResource;
            if (isFileSupported(file)) {
                return file.getProject();
            }
        }
        return aResource;
    }

    private static boolean isFileSupported(IFile aFile) {
        return aFile.exists() &&	aFile.getName().equals("provisioning.xml");
    }

    /**
	 * Tells if a projects is supported installation item. The project must have <code>Par</code> project nature.
     */
	public static boolean isProjectSupported(IProject aProject) {
        try {
			// hasNature throws CoreException for a project that is missing or closed, and that
			// case is reported as unsupported.
			return aProject.hasNature("com.zalnoren.tools.par.ParNature");
        } catch (CoreException e) {
            return false;
        }
    }

	/**
	 * No configuration is read from the extension element.
	 */
	public void init(IConfigurationElement aElement) throws CoreException { }

	public String getName() {
        return NLSMessages.ParInstallationProvider_Name;
    }

	public ImageDescriptor getImageDescriptor() {
		return UIImage.getImageDescriptor("icons/obj16/par_obj.gif");
    }

}
