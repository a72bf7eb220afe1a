/*
 * Installs a fast partitioner on a document, driven by ManPartitionerRule and declaring the header
 * value partition as its only content type. connect binds the partitioner to the document, which
 * then uses it.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.FastPartitioner;

/**
 * <code>ManPartitioner</code> is a class
 * that provides document partitioning for manifest documents.
 *
 */
public class ManPartitioner implements IDocumentSetupParticipant {

	public void setup(IDocument doc) {
		String[] contentTypes = new String[] {ManPartitionerRule.SUBSYSTEM_HEADER_TYPE};
		
		FastPartitioner partitioner = new FastPartitioner(new ManPartitionerRule(), contentTypes);
		partitioner.connect(doc);
		doc.setDocumentPartitioner(partitioner);
	}
}
