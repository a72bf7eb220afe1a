/*
 * Turns every reconcile pass into a notification. Both reconcile methods ignore the dirty and
 * partition regions and pass the whole document to each registered IManifestChangeListener.
 * Nothing is sent until setDocument has supplied a non-null document.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;

class ManReconcilingStrategy implements IReconcilingStrategy{

	/**
	 * ListenerList skips a listener that is already registered, and getListeners returns an array
	 * copy, so listeners may be added or removed while a notification runs.
	 */
	private final ListenerList listenerList;
	private IDocument doc;
	
	public ManReconcilingStrategy(){
		this.listenerList = new ListenerList();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#setDocument(org.eclipse.jface.text.IDocument)
	 */
	public void setDocument(IDocument document) {
		this.doc = document;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.reconciler.DirtyRegion, org.eclipse.jface.text.IRegion)
	 */
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		if(this.doc == null)
			return;
		
		fireManifestChanged();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
	 */
	public void reconcile(IRegion partition) {
		if(this.doc == null)
			return;
		
		fireManifestChanged();
	}
	
	public void addManifestChangeListener(IManifestChangeListener listener){
		this.listenerList.add(listener);
	}
	
	public void removeManifestChangeListener(IManifestChangeListener listener){
		this.listenerList.remove(listener);
	}
	
	private void fireManifestChanged(){
		Object[] listeners = this.listenerList.getListeners();

		for(int i = 0; i < listeners.length; i++){
			// The cast holds because the typed add method only accepts IManifestChangeListener
			// instances.
			IManifestChangeListener listener = (IManifestChangeListener) listeners[i];
			
			listener.manifestChanged(this.doc);
		}
	}
}
