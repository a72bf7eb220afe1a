/*
 * Gives the information presenter a zero-length subject at the requested offset and, for any
 * non-null viewer, a new plain Object as the information; getInformation returns that object's
 * toString text. A null viewer makes each method return null.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.IInformationProviderExtension;

final class ManInfoProvider implements IInformationProvider, IInformationProviderExtension {

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.information.IInformationProviderExtension#getInformation2(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion)
	 */
	public Object getInformation2(ITextViewer textViewer, IRegion subject) {
		if(textViewer == null)
			return null;
		
		return new Object();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.information.IInformationProvider#getSubject(org.eclipse.jface.text.ITextViewer, int)
	 */
	public IRegion getSubject(ITextViewer textViewer, int offset) {
		if(textViewer == null)
			return null;
		return new Region(offset, 0);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.information.IInformationProvider#getInformation(org.eclipse.jface.text.ITextViewer, org.eclipse.jface.text.IRegion)
	 */
	public String getInformation(ITextViewer textViewer, IRegion subject) {
		if(textViewer == null)
			return null;
		
		// Delegates so that both interface variants yield the same information for the same
		// viewer.
		return getInformation2(textViewer, subject).toString();
	}
}
