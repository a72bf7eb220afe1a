/*
 * Decides whether a selected resource can be installed as a subsystem, and wraps it in a
 * SubsystemItem. An existing file named subsystem.xml is first mapped to its project, so selecting
 * either the project or that descriptor works.
 */
package com.zalnoren.tools.builder.ui.subsystem.installation;

import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.subsystem.ImageHolder;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.common.ui.installation.InstallationItemProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Provides installation items for subsystem projects.
 * 
 */
public final class SubsystemInstallationItemProvider implements InstallationItemProvider {

	/**
	 * Only a project that passes SubsystemUtil.isSubsystemProject, directly or through its
	 * subsystem.xml, counts as capable.
	 */
	public boolean isCapable(Object resource) {
		resource = adaptItem( resource);
		if (resource instanceof IProject) {
			return SubsystemUtil.isSubsystemProject((IProject) resource);
		}
		return false;
	}
	
	/**
	 * Does not repeat isCapable's subsystem-project check: any IProject yields an item.
	 */
	public InstallationItem getInstallationItem(Object resource) {
		resource = adaptItem(resource);
		if (resource instanceof IProject) {
			return new SubsystemItem( (IProject) resource);
		}
		return null;
	}
	
	public void init(IConfigurationElement config) throws CoreException {
		
	}
	
	public String getName() {
		return NLSMessages.SubsystemInstallationItemProvider_Name;
	}
	
	public ImageDescriptor getImageDescriptor() {
		return ImageHolder.getImageDescriptor( "/icons/obj16/esa_obj.gif"); //$NON-NLS-1$
	}
	
	/**
	 * Other files, including a subsystem.xml that does not exist, pass through unchanged and fail
	 * the IProject check in both callers.
	 */
	private static Object adaptItem(Object resource) {
		if (resource instanceof IFile) {
			IFile file = (IFile) resource;
			if (isFileSupported(file)) {
				return file.getProject();
			}
		}
		return resource;
	}
	
    private static boolean isFileSupported(IFile file) {
        if (file.exists() &&
        		file.getName().equals("subsystem.xml")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

}
