/*
 * Modal dialog that edits one name/value pair. It has a name combo prefilled with the known
 * constant names and a multi-line value field with content assist. Selecting a constant name loads
 * that constant's values into the proposal provider, which offers them for the word before the
 * cursor. Every change runs updateButtonsState, which requires a non-empty name, a non-empty value
 * and a name that is unique among the existing pairs; OK stays disabled until that passes.
 * okPressed stores the texts, and getName and getValue return them after close, or the starting
 * values if the dialog was cancelled.
 */
package com.zalnoren.tools.par.dialog;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.UIImage;
import com.zalnoren.tools.par.model.NameValueConstant;
import com.zalnoren.tools.par.model.NameValuePair;

import java.util.Arrays;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;

/**
 *
 * This dialog is used to add or edit a name/value pair of the par.
 *
 */
public final class NameValueDialog extends TitleAreaDialog implements ModifyListener {

    /**
     * Existing pairs; a name equal to any of their names is rejected unless it is the name being
     * edited.
     */
    private final NameValuePair[]      pairs;
    /**
     * May be null; combo items are added in this array's order, so a combo selection index is also
     * an index into this array.
     */
    private final NameValueConstant[]  constants;
    /**
     * Starting name, null in add mode; it acts as the mode flag for the titles and as the one name
     * excused from the uniqueness check.
     */
    private String                     name;
    private String                     value;
    private Combo                      txtName;
    private Text                       txtValue;
    private ConstantValueProposalProvider proposalProvider;

    public NameValueDialog(Shell aParentShell, NameValuePair[] aPairs, NameValueConstant[] aConstants, String aName, String aValue) {
        super(aParentShell);
        pairs = aPairs;
        name = aName;
        value = aValue;
        constants = aConstants;
    }

    protected Control createDialogArea(Composite aParent) {
        Composite control = (Composite) super.createDialogArea(aParent);
        if (name == null) {
            getShell().setText(NLSMessages.ParEditor_SectionPair_TitleAdd);
            setTitle(NLSMessages.ParEditor_SectionPair_TitleAdd);
            setMessage(NLSMessages.ParEditor_SectionPair_TextAdd);
        } else {
            getShell().setText(NLSMessages.ParEditor_SectionPair_TitleEdit);
            setTitle(NLSMessages.ParEditor_SectionPair_TitleEdit);
            setMessage(NLSMessages.ParEditor_SectionPair_TextEdit);
        }
        setTitleImage(UIImage.getImage("icons/wizban/par_wiz.png")); //$NON-NLS-1$
        Composite rootPanel = new Composite(control, SWT.NONE);
        rootPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(3, false);
        layout.marginBottom = 10;
        layout.marginTop = 10;
        rootPanel.setLayout(layout);
        Label lblText = new Label(rootPanel, 1);
        lblText.setText(NLSMessages.ParEditor_SectionPair_Name);
        lblText.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        txtName = new Combo(rootPanel, 8390660);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        if (constants != null) {
            for (NameValueConstant constant : constants) {
                txtName.add(constant.getName());
            }
        }
        // A name that is not in the list stays as free text with no selection, which gives no
        // value proposals.
        if (name != null) {
            txtName.setText(name);
            String[] items = txtName.getItems();
            for (int i = 0; i < items.length; i++) {
                if (name.equals(items[i])) {
                    txtName.select(i);
                    break;
                }
            }
        }
        txtName.addModifyListener(this);
        // Typing into the combo does not call setProposals, so the provider keeps the values from
        // the last list selection.
        txtName.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(final SelectionEvent aEvent) {
                setProposals();
            }
        });
        Label lblValue = new Label(rootPanel, 1);
        lblValue.setText(NLSMessages.ParEditor_SectionPair_Value);
        lblValue.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        txtValue = new Text(rootPanel, 8391234);
        if (value != null) {
            txtValue.setText(value);
        }
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        // Five lines high.
        gridData.heightHint = txtValue.getLineHeight() * 5 + (txtValue.getBorderWidth() * 2) + 2;
        txtValue.setLayoutData(gridData);
        txtValue.addModifyListener(this);
        // Must run after txtName is filled and selected, because the provider is built from the
        // values of the current name.
        addTypeFieldAssistToText(txtValue);
        PlatformUI.getWorkbench().getHelpSystem().setHelp(aParent, "com.zalnoren.tools.par.par_dialog_name_value"); //$NON-NLS-1$
        return control;
    }

    /**
     * proposalProvider is created in addTypeFieldAssistToText during createDialogArea, before any
     * user selection can reach this method.
     */
    private void setProposals() {
        String[] currentValues = getValues();
        proposalProvider.setProposals(currentValues);
    }

    private String[] getValues() {
        int constant = txtName.getSelectionIndex();
        if (constant > -1) {
            // Valid because nothing but the constants' names was ever added to the combo.
            String[] values = constants[constant].getValues();
            // No selection, or a constant without values, yields null, which the provider treats
            // as having no proposals.
            if (values != null) {
                Arrays.sort(values);
                return values;
            }
        }
        return null;
    }

    private void addTypeFieldAssistToText(final Text aText)
    {
        ControlDecoration controlDecoration =
                new ControlDecoration(aText, SWT.TOP | SWT.LEFT);
        // The standard content-proposal image is shown at the top left, and only while the field
        // has focus.
        controlDecoration.setShowOnlyOnFocus(true);
        FieldDecoration contentProposalImage = FieldDecorationRegistry.
                getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL);
        controlDecoration.setImage(contentProposalImage.getImage());

        TextContentAdapter textContentAdapter = new TextContentAdapter();
        proposalProvider = new ConstantValueProposalProvider(getValues());

        // A null command id selects the workbench's default content-assist command, and null
        // auto-activation characters mean that no typed character opens assist.
        ContentAssistCommandAdapter adapter = new ContentAssistCommandAdapter(
                aText, textContentAdapter, proposalProvider, null, null);

        adapter.setLabelProvider(new ConstantValueLabelProvider());
        // PROPOSAL_REPLACE puts getContent into the field, and that is the full rewritten text
        // rather than just the chosen value.
        adapter.setProposalAcceptanceStyle(
                ContentProposalAdapter.PROPOSAL_REPLACE);
    }

    protected void createButtonsForButtonBar(Composite aParent) {
        super.createButtonsForButtonBar(aParent);
        // OK starts disabled, so edit mode needs a change before it can be confirmed.
        getButton(OK).setEnabled(false);
    }

    protected void okPressed() {
        name = txtName.getText();
        value = txtValue.getText();
        super.okPressed();
    }

    public void modifyText(ModifyEvent aEvent) {
        Object source = aEvent.getSource();
        if (source == txtName) {
            // Name changes revalidate only when the text differs from the starting name, so
            // restoring the original name in edit mode leaves the button state as it was.
            if (name == null || !name.equals(txtName.getText())) {
                updateButtonsState();
            }
        } else {
            // Changes to the value field always revalidate.
            updateButtonsState();
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private void updateButtonsState() {
        setErrorMessage(null);
        // The local name and value shadow the fields; this.name is the starting name.
        String name = txtName.getText();
        if (name.length() == 0) {
            setErrorMessage(NLSMessages.ParEditor_SectionPair_ErrorNoName);
        } else {
            String value = txtValue.getText();
            if (value.length() == 0) {
                setErrorMessage(NLSMessages.ParEditor_SectionPair_ErrorNoValue);
            } else if (!name.equals(this.name)) {
                for (NameValuePair pair : pairs) {
                    if (name.equals(pair.getName())) {
                        setErrorMessage(NLSMessages.ParEditor_SectionPair_ErrorNotUnique);
                        break;
                    }
                }
            }
        }
        // OK is enabled only when none of the checks above left an error message.
        getButton(OK).setEnabled(getErrorMessage() == null);
    }
}
