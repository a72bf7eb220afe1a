/*
 * Case-insensitive label ordering for proposal arrays, used by ConstantValueProposalProvider when
 * it sorts its results.
 */
package com.zalnoren.tools.par.dialog;

import java.util.Comparator;

import org.eclipse.jface.fieldassist.IContentProposal;

/**
 * Sorts content proposals by their labels, ignoring case.
 */
final class ConstantValueProposalComparator implements Comparator<Object> {

    public int compare(final Object aProposal1, final Object aProposal2) {
        // Both arguments must implement IContentProposal or the cast throws; a null label throws
        // NullPointerException.
        String proposalSortKey1 = ((IContentProposal) aProposal1).getLabel();
        String proposalSortKey2 = ((IContentProposal) aProposal2).getLabel();
        return proposalSortKey1.compareToIgnoreCase(proposalSortKey2);
    }
}
