/*
 * Turns component names in a subsystem manifest editor into hyperlinks. For the line under the
 * pointer, findHeaderName walks up through continuation lines to the owning header, and that name
 * is cached per line. detectHyperlinks then picks the longest component value of that composite
 * header that appears on the line, provided its attributes and directives appear there too. It
 * wraps the match in a hyperlink type chosen by the header name. The constructor registers a model
 * listener that dispose removes.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.CompositeManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.IModelListener;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetectorExtension;

final class ManHyperlinkDetector implements IHyperlinkDetector, IHyperlinkDetectorExtension{

	/**
	 * Maps a document line number to the name of the header that line belongs to. Only non-null
	 * names are stored, and entries are dropped only on a reload event or dispose.
	 */
	private final Map<Integer, String> cache = Collections.synchronizedMap(new HashMap<Integer, String>());
	private final ISubsystemManifest manifest;
	private final IModelListener listener;

	public ManHyperlinkDetector(ISubsystemManifest manifest){
		this.manifest = manifest;
		this.listener = new IModelListener() {
			public void modelChanged(ModelChangedEvent event) {
				if(event.getEventType() == ModelChangedEvent.RELOADED)
					cache.clear();
			}
		};
		this.manifest.addModelListener(this.listener);
	}
	
	public void dispose(){
		this.manifest.removeModelListener(this.listener);
		this.cache.clear();
	}
	
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks){
		if(region == null)
			return null;
		
		if(!this.manifest.isValid())
			return null;
			
		IDocument document = textViewer.getDocument();
		if(document == null)
			return null;
		
		try {
			int ln = document.getLineOfOffset(region.getOffset());
			
			String headerName = this.cache.get(ln);
			if(headerName == null){
				headerName = findHeaderName(document, ln);
				if(headerName != null)
					this.cache.put(ln, headerName);
			}
			
			if(headerName == null)
				return null;
			
			CompositeManifestHeader header = this.manifest.getCompositeHeader(headerName);
			if(header.getComponentsCount() == 0)
				return null;
			
			IRegion lineReg = document.getLineInformation(ln);
			String line = document.get(lineReg.getOffset(), lineReg.getLength());
			
			int offset = -1, length = -1;
			SimpleManifestHeader match = null;
			// Keeps the longest value found on the line; the strict comparison keeps the earlier
			// component when two values have equal length. The offset is the first occurrence of
			// that value, even if the value appears again later on the line.
			for (SimpleManifestHeader h : header) {
				int mo = line.indexOf(h.getValue());
				if(mo != -1 && length < h.getValue().length()){
					if(isFullMatch(line, h)){
						offset = mo;
						match = h;
						length = h.getValue().length();
					}
				}
			}
			
			if(match == null)
				return null;
			
			// Drops the link unless the match touches the requested region. Example: a line
			// starting at offset 100 with a match at 20 of length 5 spans 120 to 125, so a region
			// starting at 130 gives null.
			if(lineReg.getOffset() + offset + length < region.getOffset())
				return null;
			
			if(lineReg.getOffset() + offset > region.getOffset() + region.getLength())
				return null;
			
			// Only these five headers produce a link; any other header, or any exception above,
			// gives null.
			if("Require-Bundle".equals(headerName)){
				return new IHyperlink[]{new BundleHyperlink(new Region(lineReg.getOffset() + offset, length), match)};
			}else if("Subsystem-Content".equals(headerName)){
				return new IHyperlink[]{new ContentHyperlink(new Region(lineReg.getOffset() + offset, length), match)};
			}else if("Provision-Resource".equals(headerName)){
				return new IHyperlink[]{new ProvisionResourceHyperlink(new Region(lineReg.getOffset() + offset, length), match)};
			}else if("Preferred-Provider".equals(headerName)){
				return new IHyperlink[]{new PreferredProviderHyperlink(new Region(lineReg.getOffset() + offset, length), match)};
			}else if("Deployed-Content".equals(headerName)){
				return new IHyperlink[]{new DeployedContentHyperlink(new Region(lineReg.getOffset() + offset, length), match)};
			}
			
			return null;
		}catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Checks only that every attribute and directive value occurs somewhere in the line, not next
	 * to the component value; a null names array skips that check.
	 */
	private static boolean isFullMatch(String line, SimpleManifestHeader header){
		String[] names = header.getAttributeNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String attrValue = header.getAttribute(names[i]);
				if(line.indexOf(attrValue) == -1)
					return false;
			}
		}

		names = header.getDirectiveNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String dirValue = header.getDirective(names[i]);
				if(line.indexOf(dirValue) == -1)
					return false;
			}
			return true;
		}
		
		return true;
	}

	private static String findHeaderName(IDocument document, int lineNum){
		try {
			// A line starting with a space is a continuation, so the loop moves to the line above.
			// The first other line supplies the text before its first colon, trimmed. An empty
			// line, or a header line with no colon after its first character, yields null.
			do{
				IRegion region = document.getLineInformation(lineNum);
				String line = document.get(region.getOffset(), region.getLength());
				if(line.length() == 0)
					return null;

				if(line.charAt(0) != ' '){
					int colind = line.indexOf(':');
					if(colind > 0){
						return line.substring(0, colind).trim();
					}
					return null;
				}
			}while(--lineNum >= 0);
			
			return null;
		}catch (BadLocationException e) {
			return null;
		}
	}
}
