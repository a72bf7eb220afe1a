/*
 * Shows the manifest as a fully expanded tree in the outline view and refreshes it when the
 * manifest reports a reload. The manifest can be set before or after createControl. setInput0 only
 * attaches the input and registers this page as a listener once the tree viewer exists, so
 * createControl repeats it with the stored manifest.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.IModelListener;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * An outline page that displays the structure of the manifest using a tree.
 */
public final class ManOutlinePage extends ContentOutlinePage implements IModelListener{

	/**
	 * Stored even when no viewer exists yet, so that createControl can apply it later.
	 */
	private ISubsystemManifest manifest;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.views.contentoutline.ContentOutlinePage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		super.createControl(parent);
		
		TreeViewer viewer = getTreeViewer();
		if(viewer != null){
			viewer.setAutoExpandLevel(-1 /*ALL LEVELS*/);
			viewer.setUseHashlookup(true);
			// configure outline viewer
			OutlineContentProvider contentProvider = new OutlineContentProvider();
			viewer.setContentProvider(contentProvider);
			viewer.setLabelProvider(new OutlineLabelProvider(contentProvider));
			// set input
			setInput0(this.manifest);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.Page#dispose()
	 */
    public void dispose() {
      	if(this.manifest != null){
 			this.manifest.removeModelListener(this);
    	}
        super.dispose();
    }

	/**
	 * 
	 * @param manifest The outline input
	 */
	public void setInput(ISubsystemManifest manifest){
		// The same manifest, including null twice, is ignored, so the listener is not removed and
		// added again.
		if(this.manifest == manifest)
			return;
			
		setInput0(manifest);
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.tools.builder.core.subsystem.model.IModelListener#modelChanged(com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent)
	 */
	public void modelChanged(ModelChangedEvent event) {
		if(event.getEventType() != ModelChangedEvent.RELOADED)
			return;
		
		Control control = getControl();
		
		if(control == null || control.isDisposed())
			return;
		
		// The refresh runs later on the display's UI thread; the control is checked again there
		// because it may be disposed before the runnable executes.
		control.getDisplay().asyncExec(new Runnable() {	
			public void run() {
				final TreeViewer viewer = getTreeViewer();
				if(!viewer.getControl().isDisposed()){
					// refresh viewer
					viewer.refresh();
					// expand all
					viewer.expandAll();
				}
			}
		});
	}

	/**
	 * Sets input for the outline.
	 * @param manifest
	 */
	private void setInput0(ISubsystemManifest manifest){
		// Unregisters from the old manifest first so that a replaced input stops triggering
		// refreshes.
		if(this.manifest != null)
			this.manifest.removeModelListener(this);
		
		this.manifest = manifest;
		
		if(this.manifest != null){
			TreeViewer viewer = getTreeViewer();
			if(viewer != null){
				viewer.setInput(this.manifest);
				this.manifest.addModelListener(this);
			}
		}
	}
}
