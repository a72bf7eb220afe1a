package com.zalnoren.tools.par.editor;

import com.zalnoren.tools.par.NLSMessages;
import com.zalnoren.tools.par.model.IParModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.pde.internal.ui.editor.validation.ControlValidationUtility;
import org.eclipse.pde.internal.ui.editor.validation.TextValidator;
import org.eclipse.pde.internal.ui.parts.FormEntry;
import org.eclipse.pde.internal.ui.parts.IFormEntryListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * General info section
 */
final class ParSectionGeneralInfo extends SectionPart implements IFormEntryListener {
	private final FormPage page;
	private FormEntry txtId;
	private FormEntry txtVersion;
	private FormEntry txtDisplayName;
	private FormEntry txtDescription;
	private FormEntry txtVendorName;
	private FormEntry txtVendorUrl;
	private FormEntry txtVendorDescription;
	private FormEntry txtCopyrightUrl;
	private FormEntry txtCopyright;

	/**
	 * The section is created with the page toolkit, and createClient runs at once, so every entry
	 * field is filled in by the time construction ends.
	 */
	ParSectionGeneralInfo(FormPage aPage, Composite aParent) {
		super(aParent, aPage.getManagedForm().getToolkit(), ExpandableComposite.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED | ExpandableComposite.TWISTIE);
		this.page = aPage;
		this.createClient(this.getSection(), aPage.getManagedForm().getToolkit());
	}

	/**
	 * Only the identifier and version entries go into this part's own section and are marked
	 * required. The remaining three sections are created in the same parent as siblings, so they
	 * share its layout, but all of their entries still report back to this part.
	 */
	private void createClient(Section aSection, FormToolkit aToolkit) {
		Composite client = configureSection(aSection, aToolkit, NLSMessages.ParSectionGeneralInfo_Title, NLSMessages.ParSectionGeneralInfo_Descr);

		this.txtId = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_Id, true);
		this.txtVersion = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_Version, true);

		Composite parent = aSection.getParent();
		client = createNewSection(parent, aToolkit, NLSMessages.ParSectionGeneralInfo_TitleUser, NLSMessages.ParSectionGeneralInfo_DescrUser, true);
		this.txtDisplayName = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_DisplayName);
		this.txtDescription = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_Description, 4, false);

		client = createNewSection(parent, aToolkit, NLSMessages.ParSectionGeneralInfo_TitleVendor, NLSMessages.ParSectionGeneralInfo_DescrVendor, true);
		this.txtVendorName = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_VendorName);
		this.txtVendorUrl = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_VendorUrl);
		this.txtVendorDescription = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_VendorDescription, 4, false);

		client = createNewSection(parent, aToolkit, NLSMessages.ParSectionGeneralInfo_TitleCopyright, NLSMessages.ParSectionGeneralInfo_DescrCopyright, false);
		this.txtCopyrightUrl = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_CopyrightUrl);
		this.txtCopyright = this.createFormEntry(client, aToolkit, NLSMessages.ParSectionGeneralInfo_Copyright, 4, false);
	}

	/**
	 * Builds the style from a twistie title bar with a description, and adds the expanded flag
	 * only when asked. Configuring the section is then shared with the part's own section.
	 */
	private static Composite createNewSection(Composite aParent, FormToolkit aToolkit, String aText, String aDescr, boolean aExpanded) {

		int style = ExpandableComposite.TITLE_BAR | ExpandableComposite.TWISTIE | Section.DESCRIPTION;
		if (aExpanded) {
			style |= Section.EXPANDED;
		}

		Section section = aToolkit.createSection(aParent, style);

		return configureSection(section, aToolkit, aText, aDescr);
	}

	/**
	 * Gives the section a single-column wrap layout and a two-column client composite, one column
	 * for labels and one for text. The client must be set on the section before borders are
	 * painted so the toolkit finds its text controls.
	 */
	private static Composite configureSection(Section aSection, FormToolkit aToolkit, String aText, String aDescr) {
		aSection.setText(aText);
		aSection.setDescription(aDescr);

		aSection.setLayout(FormLayoutFactory.createClearTableWrapLayout(false, 1));
		aSection.setLayoutData(new TableWrapData(256));

		Composite client = aToolkit.createComposite(aSection);
		client.setLayout(FormLayoutFactory.createSectionClientTableWrapLayout(false, 2));

		aSection.setClient(client);

		aToolkit.paintBordersFor(client);

		return client;
	}

	private FormEntry createFormEntry(Composite aParent, FormToolkit aToolkit, String aText) {
		return this.createFormEntry(aParent, aToolkit, aText, 1, false);
	}

	private FormEntry createFormEntry(Composite aParent, FormToolkit aToolkit, String aText, boolean aIsRequired) {
		return this.createFormEntry(aParent, aToolkit, aText, 1, aIsRequired);
	}

	/**
	 * A single-line request gives a plain one-line text. Any other count gives a wrapping,
	 * vertically scrolling text that gets extra layout work. The entry's listener is always this
	 * part, which ties it into textDirty and textValueChanged.
	 */
	private FormEntry createFormEntry(Composite aParent, FormToolkit aToolkit, String aText, int aLines, boolean aIsRequired) {
		final FormEntry txt;

		int style = aLines == 1
				? SWT.SINGLE
				: SWT.MULTI | SWT.WRAP | SWT.V_SCROLL;

		txt = new FormEntry(aParent, aToolkit, aText, style);
		txt.setFormEntryListener(this);

		// Multi-line entries realign their label and fix the text height to the requested lines
		// plus borders. For example, with a line height of 15, 4 lines and a border width of 1,
		// the hint is 15*4 + 1*2 + 2 = 64.
		if (aLines > 1) {
			TableWrapData twd = (TableWrapData) txt.getLabel().getLayoutData();
			twd.valign = 16;

			Text text = txt.getText();

			twd = (TableWrapData) text.getLayoutData();
			twd.heightHint = (text.getLineHeight() * aLines) + text.getBorderWidth() * 2 + 2;
		}

		// The validator is created and registered with the managed form but never stored. It
		// checks the entry's trimmed text on each validation, so a text holding only spaces counts
		// as empty.
		if (aIsRequired) {
			new TextValidator(this.page.getManagedForm(), txt.getText(), this.getProject(), true) {
				@Override
				protected boolean validateControl() {
					return ControlValidationUtility.validateRequiredField(txt.getText().getText().trim(), this, 3);
				}
			};
		}

		return txt;
	}

	/**
	 * Does nothing when the editor has no model. Otherwise each entry that exists is loaded from
	 * its model getter, with the second argument passed as true for each one.
	 */
	public void refresh() {
		ParEditor parEditor = (ParEditor) this.page.getEditor();
		IParModel parModel = parEditor.getModel();

		if (parModel != null) {
			if (this.txtId != null) {
				this.txtId.setValue(parModel.getContentId(), true);
			}

			if (this.txtVersion != null) {
				this.txtVersion.setValue(parModel.getVersion(), true);
			}

			if (this.txtDisplayName != null) {
				this.txtDisplayName.setValue(parModel.getDisplayName(), true);
			}

			if (this.txtDescription != null) {
				this.txtDescription.setValue(parModel.getDescription(), true);
			}

			if (this.txtVendorName != null) {
				this.txtVendorName.setValue(parModel.getVendorName(), true);
			}

			if (this.txtVendorUrl != null) {
				this.txtVendorUrl.setValue(parModel.getVendorUrl(), true);
			}

			if (this.txtVendorDescription != null) {
				this.txtVendorDescription.setValue(parModel.getVendorDescription(), true);
			}

			if (this.txtCopyrightUrl != null) {
				this.txtCopyrightUrl.setValue(parModel.getCopyrightUri(), true);
			}

			if (this.txtCopyright != null) {
				this.txtCopyright.setValue(parModel.getCopyright(), true);
			}
		}
	}

	/**
	 * The superclass commit runs only when saving, so commits made for any other reason leave this
	 * part's state as it is.
	 */
	public void commit(boolean onSave) {
		if (onSave) {
			super.commit(onSave);
		}
	}

	public void textDirty(FormEntry entry) {
		markDirty();
	}

	public void focusGained(FormEntry entry) {
		// Do nothing
	}

	/**
	 * Matches the entry by identity against the stored fields and calls that field's setter on the
	 * model with the entry's current value. An entry that matches no field is ignored.
	 */
	public void textValueChanged(FormEntry aEntry) {
		ParEditor parEditor = (ParEditor) this.page.getEditor();
		IParModel parModel = parEditor.getModel();

		if (aEntry == this.txtId) {
			parModel.setContentId(getValue(aEntry));
		} else if (aEntry == this.txtVersion) {
			parModel.setVersion(getValue(aEntry));
		} else if (aEntry == this.txtDisplayName) {
			parModel.setDisplayName(getValue(aEntry));
		} else if (aEntry == this.txtDescription) {
			parModel.setDescription(getValue(aEntry));
		} else if (aEntry == this.txtVendorName) {
			parModel.setVendorName(getValue(aEntry));
		} else if (aEntry == this.txtVendorUrl) {
			parModel.setVendorUrl(getValue(aEntry));
		} else if (aEntry == this.txtVendorDescription) {
			parModel.setVendorDescription(getValue(aEntry));
		} else if (aEntry == this.txtCopyrightUrl) {
			parModel.setCopyrightUri(getValue(aEntry));
		} else if (aEntry == this.txtCopyright) {
			parModel.setCopyright(getValue(aEntry));
		}
	}

	private static String getValue(FormEntry aEntry) {
		return aEntry.getValue();
	}

	public void selectionChanged(FormEntry entry) {
		// Do nothing
	}

	public void linkActivated(HyperlinkEvent e) {
		// Do nothing
	}

	public void linkEntered(HyperlinkEvent e) {
		// Do nothing
	}

	public void linkExited(HyperlinkEvent e) {
		// Do nothing
	}

	public void browseButtonSelected(FormEntry entry) {
		// Do nothing
	}

	/**
	 * Assumes the page's editor is a ParEditor and takes the project from it; the required-field
	 * validators are built with this project.
	 */
	IProject getProject() {
		ParEditor parEditor = (ParEditor) this.page.getEditor();
		return parEditor.getProject();
	}

}
