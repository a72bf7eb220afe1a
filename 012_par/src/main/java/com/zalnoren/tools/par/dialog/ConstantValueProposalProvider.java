package com.zalnoren.tools.par.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.swt.graphics.Image;

final class ConstantValueProposalProvider implements IContentProposalProvider {

    private static final Comparator<Object>  COMPARATOR = new ConstantValueProposalComparator();
    /**
     * These characters end the word being completed.
     */
    private static final String      SEPARATORS = " \t\n\r,.;:"; //$NON-NLS-1$

    /**
     * A null array yields no proposals.
     */
    private String[]    values;

    ConstantValueProposalProvider(final String[] aValues) {
        values = aValues;
    }

    /**
     * Proposes the values which start with the word before the cursor (case
     * insensitive). The proposals are sorted by their labels.
     */
    public IContentProposal[] getProposals(final String aContent, final int aPos) {
        // Only the text before the cursor is scanned, so aPos must be within 0..length. The scan
        // stops at the last separator; for "a, fo" with the cursor at 5 the word is "fo".
        char[] contextBuf = new char[aPos];
        aContent.getChars(0, aPos, contextBuf, 0);
        int i = contextBuf.length - 1;
        while (i >= 0 && SEPARATORS.indexOf(contextBuf[i]) == -1) {
            i--;
        }
        // The word is lowercased so matching ignores case. It is empty at the start or after a
        // separator, and then every value matches.
        String context = new String(contextBuf, i + 1, contextBuf.length - i - 1).toLowerCase();
        ArrayList<IContentProposal> list = generateProposals(aContent, context, aPos);
        IContentProposal[] proposals = new IContentProposal[list.size()];
        proposals = list.toArray(proposals);
        Arrays.sort(proposals, COMPARATOR);
        return proposals;
    }

    private ArrayList<IContentProposal> generateProposals(final String aContent, final String aContext, final int aPos) {
        ArrayList<IContentProposal> proposals = new ArrayList<IContentProposal>();
        // Add content proposals.
        if (values != null) {
            for (String value : values) {
                if (value.toLowerCase().startsWith(aContext)) {
                    // The typed word before the cursor is replaced by the value and the text after
                    // the cursor is kept: "a, fo" plus "Foo" gives "a, Foo"
                    // with the cursor at 6.
                    String content = aContent.substring(0, aPos - aContext.length()) + value + aContent.substring(aPos);
                    int pos = aPos - aContext.length() + value.length();
                    addProposal(proposals, value, content, null, pos);
                }
            }
        }
        return proposals;
    }

    private static void addProposal(final ArrayList<IContentProposal> aList, final String aLabel, final String aContent, final Image aImage, final int aPos) {
        ConstantValueContentProposal proposal = new ConstantValueContentProposal(aLabel, aContent, aImage, aPos);
        aList.add(proposal);
    }

    void setProposals(final String[] aValues) {
        values = aValues;
    }
}
