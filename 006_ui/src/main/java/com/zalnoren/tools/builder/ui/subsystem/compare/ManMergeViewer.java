/*
 * Compare viewer for manifest-like text that gives each SourceViewer side manifest highlighting
 * and partitions documents with the manifest rule. One color manager is obtained when the first
 * viewer is configured, shared by all sides, and disposed together with the viewer.
 */
package com.zalnoren.tools.builder.ui.subsystem.compare;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.ManPartitionerRule;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.ManViewerConfiguration;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.pde.internal.ui.editor.text.ColorManager;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Composite;

public class ManMergeViewer extends TextMergeViewer {
	
	private IColorManager man;

	public ManMergeViewer(Composite parent, CompareConfiguration configuration) {
		super(parent, configuration);
	}

	@Override
	protected void configureTextViewer(TextViewer viewer) {
		// Plain TextViewers are left unconfigured, since only a SourceViewer accepts a viewer
		// configuration.
		if (viewer instanceof SourceViewer) {
			SourceViewer sViewer = (SourceViewer) viewer;
			if (man == null) {
				man = ColorManager.getDefault();
			}
			sViewer.configure(new ManViewerConfiguration(man));
		}
	}
	
	@Override
	protected IDocumentPartitioner getDocumentPartitioner() {
		// The partitioner knows one content type, the header value type, next to the default one.
		return new FastPartitioner(new ManPartitionerRule(), new String[] {
				"subsystem_header_value", });
	}
	
	@Override
	public String getTitle() {
		return NLSMessages.ManMergeViewer_Title;
	}
	
	@Override
	protected void handleDispose(DisposeEvent event) {
		// The color manager is disposed after the superclass has torn down the viewers that use
		// it; it stays null if no SourceViewer was ever configured.
		super.handleDispose(event);
		if (man != null) {
			man.dispose();
		}
	}

}
