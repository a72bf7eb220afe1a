/*
 * Immutable proposal value that holds a label, the full replacement text, an optional image and a
 * cursor position. It serves both JFace field assist (IContentProposal) and text content assist
 * (ICompletionProposal). The field-assist side carries all the data: getContent returns the whole
 * new field text and getCursorPosition says where the caret goes in it. The completion side
 * exposes only the label and the image.
 */
package com.zalnoren.tools.par.dialog;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

final class ConstantValueContentProposal implements IContentProposal, ICompletionProposal {

    /**
     * Shown text, returned by getLabel, getDisplayString and toString alike.
     */
    private final String  label;
    /**
     * Complete field text after acceptance, not just the inserted word.
     */
    private final String  content;
    private final Image   image;
    /**
     * Caret offset counted from the start of content.
     */
    private final int     pos;

    ConstantValueContentProposal(final String aLabel, final String aContent, final Image aImage, final int aPos) {
        label = aLabel;
        content = aContent;
        image = aImage;
        pos = aPos;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.fieldassist.IContentProposal#getContent()
     */
    public String getContent() {
        return content;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.fieldassist.IContentProposal#getLabel()
     */
    public String getLabel() {
        return label;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.fieldassist.IContentProposal#getDescription()
     */
    public String getDescription() {
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.fieldassist.IContentProposal#getCursorPosition()
     */
    public int getCursorPosition() {
        return pos;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getDisplayString()
     */
    public String getDisplayString() {
        return label;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getImage()
     */
    public Image getImage() {
        return image;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#apply(org.eclipse.jface.text.IDocument)
     */
    public void apply(IDocument aDocument) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getSelection(org.eclipse.jface.text.IDocument)
     */
    public Point getSelection(IDocument aDocument) {
        // null means no new selection is set; together with the empty apply, this object changes
        // nothing when it is used as a completion proposal.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getAdditionalProposalInfo()
     */
    public String getAdditionalProposalInfo() {
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.text.contentassist.ICompletionProposal#getContextInformation()
     */
    public IContextInformation getContextInformation() {
        return null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // ConstantValueLabelProvider renders elements through toString, so returning the label
        // here is what makes the label appear in the popup.
        return label;
    }
}
