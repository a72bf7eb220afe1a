/*
 * Supplies the icon and text for MavenBundleModel entries in component viewers; other elements get
 * no icon and their toString text. The text prefers the bundle symbolic name, falls back to the
 * Maven artifactId read from the pom, and finally uses the bundle location.
 */
package com.zalnoren.tools.builder.maven.ui.internal;

import com.zalnoren.tools.builder.maven.MavenBundleModel;
import com.zalnoren.tools.builder.maven.MavenModelHelper;
import com.zalnoren.tools.builder.ui.spi.ComponentLabelProvider;
import com.zalnoren.tools.maven.ImageHolder;

import org.apache.maven.project.MavenProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Provides labels for Maven artifacts.
 */
public final class MavenLabelProvider extends LabelProvider implements ComponentLabelProvider {

	/**
	 * {@inheritDoc}
	 */
	public Class[] getSupportedClasses() {
		// Declares MavenBundleModel as the only element type it labels.
		return new Class[] { MavenBundleModel.class };
	}

	/**
	 * {@inheritDoc}
	 */
	public Image getImage(Object element) {
		if(element instanceof MavenBundleModel) {
			return ImageHolder.getImage("/icons/obj16/pom.gif"); //$NON-NLS-1$
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText(Object element) {
		if(element instanceof MavenBundleModel) {
			MavenBundleModel bundle = (MavenBundleModel)element;
			return getText(bundle);
		}
		
		// Falls back to toString for any element that is not a MavenBundleModel.
		return element.toString();
	}
	
	private static String getText(MavenBundleModel bundle) {
		String bundleName = bundle.getSymbolicName();
		String bundleVersion = bundle.getVersion();
		if (bundleName != null) {
			// For example, symbolic name "a.b" with version "1.0" gives "a.b (1.0)", and with a
			// null version just "a.b".
			return bundleName + (bundleVersion != null ? " (" + bundleVersion + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// if the bundle symbolic name is not known read information about the maven project
		try {
			// Reads the pom only when the symbolic name is missing; if reading fails, or there is
			// no artifactId, the location is shown instead.
			MavenProject project = MavenModelHelper.getMavenProject(bundle, null);
			String artifactId = project.getArtifactId();
			String artifactVersion = project.getVersion();
			if (artifactId != null) {
				return artifactId + (artifactVersion != null ? " (" + artifactVersion + ")" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} catch (CoreException e) {
			//ignore, show bundle location
		}
		return bundle.getLocation();
	}

}
