/*
 * Builds a tree viewer's structure from workspace containers. The input's children become the
 * top-level rows, folders expand to their members and projects stay leaves. hasChildren reuses
 * getChildren, and no parent links are given.
 */
package com.zalnoren.tools.par.wizard;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ParProjectTreeContentProvider
implements ITreeContentProvider {

	/**
	 * Shared empty array for leaves, non-container elements and failed listings, so callers never
	 * get null.
	 */
	private final Object[] noChildren = new Object[0];

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(final Object aInputElement) {
		// The input itself is not shown; e.g. a workspace root as input, being an IContainer,
		// lists its projects as the roots.
		return getChildren(aInputElement);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	public void inputChanged(Viewer aViewer, Object aOldInput, Object aNewInput) {
	}

	/**
	 * Projects are shown without children; other containers list their members.
	 */
	public Object[] getChildren(Object aParentElement) {
		// IProject must be tested before IContainer because every project is also a container; in
		// the other order projects would expand.
		if (aParentElement instanceof IProject) {
			return noChildren;
		} else if (aParentElement instanceof IContainer) {
			IContainer container = (IContainer) aParentElement;
			try {
				// If the members cannot be read, the CoreException is swallowed and the container
				// is shown as empty.
				return container.members();
			} catch (CoreException e) {
				// skip members
			}
		}
		return noChildren;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object
	 * )
	 */
	public boolean hasChildren(Object aElement) {
		// Lists all members just to test emptiness, so each call costs a full members() lookup.
		if (getChildren(aElement).length > 0) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object )
	 */
	public Object getParent(Object aElement) {
		return null;
	}
}
