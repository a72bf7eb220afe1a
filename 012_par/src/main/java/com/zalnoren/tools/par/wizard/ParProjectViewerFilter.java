/*
 * Lets through only projects carrying the par nature id and hides every other element.
 */
package com.zalnoren.tools.par.wizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

final class ParProjectViewerFilter extends ViewerFilter {

    public ParProjectViewerFilter() {
        super();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerFilter#select(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public boolean select(Viewer aViewer, Object aParentElement, Object aElement) {
        if (aElement instanceof IProject) {
            IProject project = (IProject) aElement;
            try {
                // If the nature lookup fails (for example on a closed project), the project is
                // hidden instead of the error reaching the viewer.
                return project.hasNature("com.zalnoren.tools.par.ParNature");
            } catch (CoreException e) {
                return false;
            }
        }
        // Non-project elements such as folders or files are always rejected.
        return false;
    }
}
