/*
 * Scans manifest text into header value partitions. A partition begins at an equals sign, colon,
 * space or tab and, with no end sequence, runs to the end of that line, with backslash as the
 * escape character. Text not matched by any rule stays in the default partition.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * <code>ManPartitionerRule</code> is a partition rule
 * that provides document partitioning for manifest documents.
 *
 */
public class ManPartitionerRule extends RuleBasedPartitionScanner {

	public static final String SUBSYSTEM_HEADER_TYPE = "subsystem_header_value";

	public ManPartitionerRule(){
		super();
		Token header = new Token(SUBSYSTEM_HEADER_TYPE);
		IPredicateRule[] headerRules = new IPredicateRule[] { 
				new SingleLineRule("=", null, header, '\\', true, true), //$NON-NLS-1$
				new SingleLineRule(":", null, header, '\\', true, true), //$NON-NLS-1$
				new SingleLineRule(" ", null, header, '\\', true, true), //$NON-NLS-1$
				new SingleLineRule("\t", null, header, '\\', true, true), //$NON-NLS-1$
		};
		setPredicateRules(headerRules);
	}
}
