package com.zalnoren.tools.builder.ui.subsystem.compare;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IViewerCreator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;

/**
 * A factory class for the merge viewer of manifest-like files.  
 */
public class ManMergeViewerCreator implements IViewerCreator {

	public ManMergeViewerCreator() {
	}

	/**
	 * Every call builds a new viewer, and each viewer disposes its color manager when it is
	 * disposed.
	 */
	public Viewer createViewer(Composite parent, CompareConfiguration config) {
		return new ManMergeViewer(parent, config);
	}

}
