package com.zalnoren.tools.par.dialog;

import static org.junit.Assert.assertEquals;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.Test;

/**
 * The completion of a value list field: the word before the cursor is replaced, the rest of the field stays.
 */
public class ConstantValueProposalProviderTest {

  @Test
  public void completingInTheMiddleKeepsTheTextAfterTheCursor() {
    IContentProposal[] proposals = new ConstantValueProposalProvider(new String[] { "Foo", "Bar" }).getProposals("a, fo, b", 5); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    assertEquals(1, proposals.length);
    assertEquals("a, Foo, b", proposals[0].getContent()); //$NON-NLS-1$
    assertEquals(6, proposals[0].getCursorPosition());
  }
}
