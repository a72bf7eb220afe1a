package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.IModelListener;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemModel;
import com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SubsystemUtil;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * The <code>SubsystemGeneralInfo</code> class provides UI elements for editing subsystem headers
 * information.
 * 
 */
final class SubsystemGeneralInfo extends SectionPart implements IModelListener {

  /**
   * Message key for an invalid subsystem symbolic name.
   */
  private static final String INVALID_SYMNAME = "invalid_symname"; //$NON-NLS-1$

  /**
   * Message key for an invalid subsystem version.
   */
  private static final String INVALID_VERSION = "invalid_version"; //$NON-NLS-1$

  //
  // UI elements
  //

  /**
   * Subsystem ID text field.
   */
  private Text txtId;

  /**
   * Subsystem version text field.
   */
  private Text txtVersion;

  /**
   * Subsystem type combo.
   */
  private CCombo comboType;

  /**
   * Checkbox for the provision-policy directive of the type header. It exists only when the
   * manifest is present, and it is disabled and cleared for the feature type.
   */
  private Button acceptDependencies;

  /**
   * Subsystem vendor text field.
   */
  private Text txtVendor;

  /**
   * Subsystem description text field.
   */
  private Text txtDescription;

  /**
   * Subsystem name text field.
   */
  private Text txtName;

  //
  // Model elements
  //

  /**
   * Subsystem symbolic name.
   */
  private SimpleManifestHeader symName;

  /**
   * Subsystem version.
   */
  private SimpleManifestHeader version;

  /**
   * Subsystem type.
   */
  private SimpleManifestHeader type;

  /**
   * Subsystem vendor.
   */
  private SimpleManifestHeader vendor;

  /**
   * Subsystem description.
   */
  private SimpleManifestHeader description;

  /**
   * Subsystem name.
   */
  private SimpleManifestHeader name;

  /**
   * The message manager wrapper.
   */
  private final IMessageManager validator;
  private AbstractSubsystemEditorPage page;
  /**
   * Read once at construction and fixed for the life of the part. When false, the type, vendor,
   * description and name widgets are never created and stay null, so every use of them checks this
   * flag.
   */
  private final boolean isManifestPresent;
  /**
   * Set while refresh copies model values into the widgets, whose modify listeners would otherwise
   * mark the part dirty.
   */
  private boolean disableSetDirty = false;

  /**
   * Creates a new instance of this class.
   * 
   * @param page
   *          the owning editor page
   * @param aParent
   *          the UI parent
   */
  public SubsystemGeneralInfo(AbstractSubsystemEditorPage page, Composite aParent) {
    super(aParent, page.getManagedForm().getToolkit(), Section.DESCRIPTION | Section.TITLE_BAR | Section.EXPANDED);
    this.page = page;
    validator = page.getManagedForm().getMessageManager();
    ISubsystemModel model = page.getModel();
    // init() must run before createClient(), because the focus listeners receive the header
    // objects held at that moment.
    isManifestPresent = model.getManifest().exists();
    init();
    Section section = getSection();
    createClient(section, page.getManagedForm().getToolkit());
    ISubsystemManifest manifest = page.getModel().getEditableManifest();
    // Removed in dispose() from the editable manifest, fetched the same way.
    manifest.addModelListener(this);
  }

  @Override
  public void refresh() {
    // Headers are re-read before the widgets are filled, so the fields point at the current header
    // objects.
    init();
    try {
      // Setting widget text fires the modify listeners. Dirty marking is suppressed so loading is
      // not counted as an edit, and the finally block re-enables it even if filling fails.
      disableSetDirty();
      setFieldValue(txtId, symName);
      setFieldValue(txtVersion, version);
      if (isManifestPresent) {
        setSubsystemType(comboType, type);
        setFieldValue(txtVendor, vendor);
        setFieldValue(txtDescription, description);
        setFieldValue(txtName, name);
      }
    } finally {
      enableSetDirty();
    }
    super.refresh();
  }

  @Override
  public void commit(boolean onSave) {
    // Only symbolic name and version are also written to the deployment manifest; the other
    // headers go to the manifest alone.
    updateHeaderValue(symName, txtId.getText(), true);
    updateHeaderValue(version, txtVersion.getText(), true);
    if (isManifestPresent) {
      updateHeaderValue(type, comboType.getText(), false);
      updateHeaderValue(vendor, txtVendor.getText(), false);
      updateHeaderValue(description, txtDescription.getText(), false);
      updateHeaderValue(name, txtName.getText(), false);
    }
    super.commit(onSave);
  }

  public void modelChanged(ModelChangedEvent event) {
    // Only events of type 1 mark the part stale; every other event type is ignored.
    if (event.getEventType() == ModelChangedEvent.RELOADED) {
      markStale();
    }
  }

  @Override
  public void dispose() {
    ISubsystemManifest manifest = page.getModel().getEditableManifest();
    manifest.removeModelListener(this);
    super.dispose();
  }

  @Override
  public void markDirty() {
    // Ignored while refresh fills the widgets.
    if (disableSetDirty) {
      return;
    }
    super.markDirty();
  }

  private void init() {
    ISubsystemManifest manifest = page.getModel().getEditableManifest();
    symName = manifest.getHeader("Subsystem-SymbolicName"); //$NON-NLS-1$
    version = manifest.getHeader("Subsystem-Version"); //$NON-NLS-1$
    type = manifest.getHeader("Subsystem-Type"); //$NON-NLS-1$
    vendor = manifest.getHeader("Subsystem-Vendor"); //$NON-NLS-1$
    description = manifest.getHeader("Subsystem-Description"); //$NON-NLS-1$
    name = manifest.getHeader("Subsystem-Name"); //$NON-NLS-1$
  }

  /**
   * Creates client for given section.
   * 
   * @param section
   *          the parent section
   * @param toolkit
   *          the UI toolkit
   */
  private void createClient(Section section, FormToolkit toolkit) {
    // The client is a three-column grid: each label takes one column and its field spans the other
    // two.
    Composite client = configureSection(section, toolkit, NLSMessages.SubsystemGeneralInfo_GenInfoTitle,
        NLSMessages.SubsystemGeneralInfo_GenInfoDesc);
    // symbolic name
    createLabel(client, toolkit, NLSMessages.SubsystemGeneralInfo_SubsystemSymName);
    txtId = createText(client, toolkit, 2);
    txtId.addFocusListener(createFocusListener(txtId, symName, true));
    // version
    createLabel(client, toolkit, NLSMessages.SubsystemGeneralInfo_SubsystemVersion);
    txtVersion = createText(client, toolkit, 2);
    txtVersion.addFocusListener(createFocusListener(txtVersion, version, true));
    // Without a manifest, only symbolic name and version can be edited.
    if (!isManifestPresent) {
      return;
    }
    // type
    createLabel(client, toolkit, NLSMessages.SubsystemGeneralInfo_SubsystemType);
    // Read-only, so the text is always one of the three items below or empty.
    comboType = new CCombo(client, SWT.READ_ONLY | SWT.DROP_DOWN);
    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 2;
    comboType.setLayoutData(gd);
    comboType.setItems(new String[] {
      "osgi.subsystem.application", //$NON-NLS-1$
      "osgi.subsystem.feature", //$NON-NLS-1$
      "osgi.subsystem.composite" //$NON-NLS-1$
    });
    // An empty label fills the first column so the checkbox lines up under the combo.
    createLabel(client, toolkit, ""); //$NON-NLS-1$
    acceptDependencies = createCheck(client, toolkit, NLSMessages.SubsystemGeneralInfo_AcceptDependencies);
    // A feature type never carries provision-policy; for other types the directive follows the
    // checkbox. The header is written at once rather than waiting for focus loss.
    acceptDependencies.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        String txt = comboType.getText().trim();
        if ("osgi.subsystem.feature".equals(txt)) { //$NON-NLS-1$
          type.removeDirective("provision-policy"); //$NON-NLS-1$
        } else if (acceptDependencies.getSelection()) {
          type.setDirective("provision-policy", "acceptDependencies"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
          type.removeDirective("provision-policy"); //$NON-NLS-1$
        }
        markDirty();
        updateHeaderValue(type, type.getValue(), false);
      }
    });
    // Keeps the checkbox consistent with the type: for a feature it is cleared and disabled.
    comboType.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        String txt = comboType.getText().trim();
        if ("osgi.subsystem.feature".equals(txt)) { //$NON-NLS-1$
          acceptDependencies.setSelection(false);
          acceptDependencies.setEnabled(false);
        } else {
          acceptDependencies.setEnabled(true);
        }
        validateProperties();
        markDirty();
      }
    });
    // Applies the same directive rule as the checkbox, then writes the combo text as the header
    // value.
    comboType.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        String txt = comboType.getText().trim();
        if ("osgi.subsystem.feature".equals(txt)) { //$NON-NLS-1$
          type.removeDirective("provision-policy"); //$NON-NLS-1$
        } else if (acceptDependencies.getSelection()) {
          type.setDirective("provision-policy", "acceptDependencies"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
          type.removeDirective("provision-policy"); //$NON-NLS-1$
        }
        updateHeaderValue(type, txt, false);
      }
    });
    // vendor
    createLabel(client, toolkit, NLSMessages.SubsystemGeneralInfo_SubsystemVendor);
    txtVendor = createText(client, toolkit, 2);
    txtVendor.addFocusListener(createFocusListener(txtVendor, vendor, false));
    // description
    createLabel(client, toolkit, NLSMessages.SubsystemGeneralInfo_SubsystemDesc);
    txtDescription = createText(client, toolkit, 2);
    txtDescription.addFocusListener(createFocusListener(txtDescription, description, false));
    // name
    createLabel(client, toolkit, NLSMessages.SubsystemGeneralInfo_SubsystemName);
    txtName = createText(client, toolkit, 2);
    txtName.addFocusListener(createFocusListener(txtName, name, false));
  }

  /**
   * Validates UI components.
   */
  private void validateProperties() {
    // Each message is removed before it is re-checked, so a corrected field clears its error;
    // separate keys keep the two errors independent.
    validator.removeMessage(INVALID_SYMNAME);
    String errorMessage = validateId();
    if (errorMessage != null) {
      validator.addMessage(INVALID_SYMNAME, errorMessage, null, IMessageProvider.ERROR);
    }
    validator.removeMessage(INVALID_VERSION);
    errorMessage = validateVersion();
    if (errorMessage != null) {
      validator.addMessage(INVALID_VERSION, errorMessage, null, IMessageProvider.ERROR);
    }
  }

  /**
   * Validates ID.
   *
   * @return the error message or null
   */
  private String validateId() {
    String id = txtId.getText().trim();
    // An empty symbolic name is not reported as an error.
    if (id.length() == 0) {
      return null;
    }
    if (!SubsystemUtil.isValidId(id)) {
      return NLSMessages.SubsystemGeneralInfo_ErrInvalidId;
    }
    return null;
  }

  /**
   * Validates version.
   * 
   * @return the error message or null
   */
  private String validateVersion() {
    String ver = txtVersion.getText().trim();
    if (ver.length() == 0) {
      return null;
    }
    IStatus versionStatus = SubsystemUtil.validateVersion(ver);
    // Only ERROR severity is reported; warnings and info from the status are dropped.
    if (versionStatus.matches(IStatus.ERROR)) {
      return versionStatus.getMessage();
    }
    return null;
  }

  /**
   * A missing or empty value is shown as "osgi.subsystem.application". After that default the
   * value is never null, so the combo is blanked only when the header is null. An absent or
   * different provision-policy leaves the checkbox unchecked.
   */
  private void setSubsystemType(CCombo text, SimpleManifestHeader header) {
    String headerValue = (header != null) ? header.getValue() : null;
    if ((headerValue == null) || (headerValue.length() == 0)) {
      headerValue = "osgi.subsystem.application"; //$NON-NLS-1$
    }
    if ((header == null) || (headerValue == null)) {
      text.setText(""); //$NON-NLS-1$
      acceptDependencies.setEnabled(true);
    } else {
      text.setText(headerValue);
      if ("osgi.subsystem.feature".equals(headerValue)) { //$NON-NLS-1$
        acceptDependencies.setEnabled(false);
        acceptDependencies.setSelection(false);
      } else {
        acceptDependencies.setEnabled(true);
        String provPolicy = header.getDirective("provision-policy"); //$NON-NLS-1$
        if (provPolicy != null) {
          acceptDependencies.setSelection("acceptDependencies".equals(provPolicy)); //$NON-NLS-1$
        } else {
          acceptDependencies.setSelection(false);
        }
      }
    }
  }

  /**
   * Creates text field.
   * 
   * @param aParent
   *          the parent
   * @param toolkit
   *          the toolkit
   * @param aHorizSpan
   *          the horizontal span
   * @return the created text field
   */
  private Text createText(Composite aParent, FormToolkit toolkit, int aHorizSpan) {
    Text text = toolkit.createText(aParent, null, SWT.SINGLE | SWT.FLAT);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = aHorizSpan;
    // Keeps long values from widening the form; the field still fills horizontally.
    gridData.widthHint = 100;
    text.setLayoutData(gridData);
    // Every keystroke revalidates and marks dirty, but the model is updated only on focus loss or
    // commit.
    text.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        validateProperties();
        markDirty();
      }
    });
    return text;
  }

  /**
   * Creates focus listener.
   * 
   * @param text
   *          the text field
   * @param header
   *          the dependent header
   * @param addDepMan
   *          true if the dependent value has to be added to the deployment manifest of the model
   * @return the created listener
   */
  private FocusListener createFocusListener(final Text text, final SimpleManifestHeader header, final boolean addDepMan) {
    // Text is selected on focus gain and on focus loss; leaving the field writes its value to the
    // header.
    return new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        text.selectAll();
      }

      @Override
      public void focusLost(FocusEvent e) {
        text.selectAll();
        updateHeaderValue(currentHeader(text, header), text.getText(), addDepMan);
      }
    };
  }

  /**
   * Returns the header currently held for the given text field, or the given header if the field
   * has none.
   */
  private SimpleManifestHeader currentHeader(Text text, SimpleManifestHeader header) {
    if (text == txtId) {
      return symName;
    }
    if (text == txtVersion) {
      return version;
    }
    if (text == txtVendor) {
      return vendor;
    }
    if (text == txtDescription) {
      return description;
    }
    if (text == txtName) {
      return name;
    }
    return header;
  }

  /**
   * The value is trimmed first. An unchanged value leaves the header clean, and the method returns
   * before any manifest is touched. The deployment manifest is updated only when requested and
   * when it exists and is valid.
   */
  private void updateHeaderValue(SimpleManifestHeader header, String value, boolean addToDepMan) {
    header.setValue(value.trim());
    if (!header.isDirty()) {
      return;
    }
    boolean cloneIt = false;
    ISubsystemModel model = page.getModel();
    if (addToDepMan) {
      ISubsystemManifest depManifest = model.getDeploymentManifest();
      if (depManifest.exists() && depManifest.isValid()) {
        cloneIt = true;
        depManifest.updateHeader(header, page.getLineSeparator());
      }
    }
    ISubsystemManifest manifest = model.getManifest();
    if (manifest.exists() && manifest.isValid()) {
      // Once the header has gone to the deployment manifest, the manifest gets a clone marked
      // dirty, so the two never share one header object.
      if (cloneIt) {
        header = header.clone();
        header.setDirty(true);
      }
      manifest.updateHeader(header, page.getLineSeparator());
    }
  }

  /**
   * Suppresses marking the part dirty.
   */
  private void disableSetDirty() {
    disableSetDirty = true;
  }

  /**
   * Allows marking the part dirty again.
   */
  private void enableSetDirty() {
    disableSetDirty = false;
  }

  /**
   * Sets field value.
   * 
   * @param text
   *          the field to be set
   * @param header
   *          the model header
   */
  private static void setFieldValue(Text text, SimpleManifestHeader header) {
    String headerValue = header.getValue();
    if (headerValue != null) {
      text.setText(headerValue);
    } else {
      text.setText(""); //$NON-NLS-1$
    }
  }

  /**
   * Creates label.
   * 
   * @param parent
   *          the parent
   * @param toolkit
   *          the toolkit
   * @param text
   *          the text
   * @return the created label
   */
  private static Label createLabel(Composite parent, FormToolkit toolkit, String text) {
    Label label = toolkit.createLabel(parent, text, SWT.NONE);
    label.setForeground(toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE")); //$NON-NLS-1$
    return label;
  }

  private static Button createCheck(Composite parent, FormToolkit toolkit, String text) {
    Button btn = toolkit.createButton(parent, text, SWT.CHECK);
    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
    gridData.horizontalSpan = 2;
    btn.setLayoutData(gridData);
    return btn;
  }

  /**
   * Creates and configures a section by the given parameters.
   * 
   * @param section
   *          the section
   * @param toolkit
   *          the form toolkit
   * @param text
   *          the section heading
   * @param descr
   *          the section description
   * @return the client composite of the section
   */
  private static Composite configureSection(Section section, FormToolkit toolkit, String text, String descr) {
    section.setText(text);
    section.setDescription(descr);
    section.setLayout(FormLayoutFactory.createClearTableWrapLayout(false, 1));
    section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
    Composite client = toolkit.createComposite(section);
    // Three columns: label, then a field spanning two.
    client.setLayout(new GridLayout(3, false));
    client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    section.setClient(client);
    toolkit.paintBordersFor(client);
    return client;
  }
}
