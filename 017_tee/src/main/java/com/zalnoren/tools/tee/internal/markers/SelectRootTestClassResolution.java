package com.zalnoren.tools.tee.internal.markers;

import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;
import com.zalnoren.tools.tee.internal.UIImage;

import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.progress.IProgressService;

/**
 * Used as an automatic resolution of problems with the 'TestCase-Class' header,
 * connected to the choosing of a root test class.
 * 
 */
final class SelectRootTestClassResolution extends AbstractTEEMarkerResolution {

	public String getLabel() {
		return NLSMessages.SelectTestClassResultion_SelectExistingClass;
	}

	// icon representation of the resolution

	public Image getImage() {
		return UIImage.getImage(UIImage.ICON_SELECT_TEST_PATH);
	}

	// resolves problem's marker

	public void run(IMarker aMarker) {
		super.run(aMarker);
		try {
			IProgressService dialogService = PlatformUI.getWorkbench()
				.getProgressService();
			IJavaProject project = JavaCore.create(getProject());
			// JRE roots are left out of the scope so the dialog offers only project and library
			// types.
			IJavaSearchScope scope = getSearchScope(project);
			// 2 is the type dialog's element kinds flag
			SelectionDialog dialog = JavaUI.createTypeDialog(UIUtils
				.getActiveWorkbenchShell(), dialogService, scope,
				2, false, ""); //$NON-NLS-1$

			dialog.setTitle(NLSMessages.SelectTestClassResultion_SelectType);
			if (dialog.open() == Window.OK) {
				// Multiple selection is off, so after OK the result's first element is the chosen
				// type.
				IType type = (IType) dialog.getResult()[0];
				// Nested types are written with '.' separators, e.g. a.B.C rather than a.B$C.
				updateManifestHeader("TestCase-Class", type //$NON-NLS-1$
					.getFullyQualifiedName('.'));
			}
		} catch (JavaModelException jme) {
			Activator.error(jme.getMessage(), jme);
		}
	}

	// Utility methods

	/**
	 * Creates search scope for the given java project.
	 * 
	 * @param aProject
	 *            the java project
	 * @return scope over the project's non JRE package fragment roots
	 */
	private static IJavaSearchScope getSearchScope(IJavaProject aProject) {
		return SearchEngine.createJavaSearchScope(getNonJRERoots(aProject));
	}

	/**
	 * Gets all non JRE package fragment roots of the passed java project.
	 * 
	 * @param aProj
	 *            the java project
	 * @return the non JRE package fragment roots
	 */
	private static IPackageFragmentRoot[] getNonJRERoots(IJavaProject aProj) {
		ArrayList result = new ArrayList();
		try {
			IPackageFragmentRoot[] roots = aProj.getAllPackageFragmentRoots();
			for (int i = 0; i < roots.length; i++) {
				if (!isJRELibrary(roots[i])) {
					result.add(roots[i]);
				}
			}
		} catch (JavaModelException ex) {
			// On failure the roots gathered so far are returned, so the scope may be partial or
			// empty.
			Activator.error(ex.getMessage(), ex);
		}
		return (IPackageFragmentRoot[]) result
			.toArray(new IPackageFragmentRoot[result.size()]);
	}

	/**
	 * Checks if given root is JRE's library or entry.
	 * 
	 * @param root
	 *            package fragment root to check
	 * @return true if given root is JRE's library or entry, false otherwise
	 */
	private static boolean isJRELibrary(IPackageFragmentRoot root) {
		boolean ret = false;
		try {
			// Only the JRE container entry and the JRE_LIB variable count as JRE; other containers
			// stay in scope.
			IPath path = root.getRawClasspathEntry().getPath();
			ret = new Path(JavaRuntime.JRE_CONTAINER).isPrefixOf(path)
					|| path.equals(new Path("JRE_LIB")); //$NON-NLS-1$
		} catch (JavaModelException jme) {
			// When the raw entry cannot be read, the root counts as non-JRE and stays in scope.
			Activator.error(jme.getMessage(), jme);
		}
		return ret;
	}
}
