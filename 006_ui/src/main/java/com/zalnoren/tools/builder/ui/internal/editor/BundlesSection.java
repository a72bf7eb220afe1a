/*
 * Builds and drives an editable bundle list for an image description: a filtered tree with one row
 * per bundle, columns for name, start level, activation policy, location and optionally a boot
 * ini, plus buttons to add, remove, add required, reorder and edit. Each edit is applied through
 * the model's execute(ModelProcessor), and the tree is refreshed from the model via setModel,
 * addBundle, removeBundle and updateBundle. The list is kept grouped by start level: insertion
 * points come from findIndexToAdd and setStartLevel, and up/down moves are allowed only between
 * neighbours on the same level. Required bundles are found by resolving a copy of the PDE OSGi
 * state with the image's external jars added. The section registers itself as a PDE plugin model
 * listener and releases that listener and its overlay images when the tree is disposed.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.BundleComponent;
import com.zalnoren.tools.builder.Component;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ImageBuilderProvider;
import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ModelProcessor;
import com.zalnoren.tools.builder.model.ValidationStatus;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.common.CMultiStatus;
import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.ManifestUtils;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.ui.StatusLine;
import com.zalnoren.tools.common.ui.StatusSectionDecoration;
import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.dialogs.AddRequiredBundlesDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.resolver.StateObjectFactory;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.internal.core.IPluginModelListener;
import org.eclipse.pde.internal.core.PDECore;
import org.eclipse.pde.internal.core.PluginModelDelta;
import org.eclipse.pde.internal.ui.SWTFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Acts as the selection listener for all six push buttons and as a PDE model listener whose
 * callbacks may arrive off the UI thread; setModel must be called before any button action runs,
 * since every action reads the model field.
 */
public final class BundlesSection implements SelectionListener, IPluginModelListener {

	private static final String TARGET_PLATFORM_LOCATION = NLSMessages.BundlesSection_Target_Platform_Location;
	private static final String WORKSPACE_LOCATION = NLSMessages.BundlesSection_Workspace_Location;
	/**
	 * Floor used by findMaxStartLevel, so a newly added bundle without its own start level gets at
	 * least level 4.
	 */
	private static final int DEFAULT_STARTLEVEL = 4;
	/**
	 * Code passed to the CMultiStatus built in refreshStatus.
	 */
	private static final int OK_STATUS = 0;

	/**
	 * Maps the model's policy keys to display labels; a LinkedHashMap keeps insertion order so the
	 * policy combo lists entries in the order put below, and reverse lookups scan the entries
	 * linearly.
	 */
	private static final Map<String,String> ACTIVATION_POLICIES = new LinkedHashMap<>();
	static {
		ACTIVATION_POLICIES.put("true", NLSMessages.BundlesSection_Start_Policy);
		ACTIVATION_POLICIES.put("false", NLSMessages.BundlesSection_No_Policy);
		ACTIVATION_POLICIES.put("lazy", NLSMessages.BundlesSection_Lazy_Policy);
		ACTIVATION_POLICIES.put("no_install", NLSMessages.BundlesSection_No_Install_Policy);
	}

	/**
	 * Overlay icons created by getColumnImage, one per decorated element; an old image is disposed
	 * when replaced and all are disposed when the tree goes away.
	 */
	private final HashMap<Object, Image> customImages = new HashMap<>();

	private Composite control;
	private Spinner startLevelEditor;
	private Tree table;
	private TreeViewer tViewer;
	private Button addButton;
	private Button removeButton;
	private Button addReqButton;
	private Button upButton;
	private Button downButton;
	private Button propsButton;
	private Label totalCounter;

	/**
	 * Image description being edited; null until setModel, and updateAddReqButtonState checks for
	 * that.
	 */
	private ImageDescriptionModel model;

	private StatusSectionDecoration statusSectionDecoration;

	private StatusLine statusLine;

	/**
	 * Layout data of the status line; its exclude flag is toggled by refreshStatus so an OK status
	 * takes no space.
	 */
	private final GridData statusLineData = new GridData(GridData.FILL_HORIZONTAL);

	private Button includeOptionalButton;

	private DefaultLabelProvider labelProvider;

	/**
	 * Editing switch set by setEnabled; it gates double-click cell editing and the remove button,
	 * not the other buttons.
	 */
	private boolean enabled = true;

	private final ImageBuilderProvider provider;

	public BundlesSection(final Composite parent, StatusSectionDecoration statusSectionDecoration,
			final FormToolkit toolkit, ImageBuilderProvider provider) {
		this.statusSectionDecoration = statusSectionDecoration;
		this.provider = provider;

		labelProvider = new DefaultLabelProvider();

		control = new Composite(parent, SWT.NONE);
		control.setLayout(new GridLayout(2, false));

		PatternFilter patternFilter = new PatternFilter() {
			// A row matches when any column's text matches the filter pattern; a null column text
			// rejects the row at once, though getColumnText never returns null.
			protected boolean isLeafMatch(Viewer viewer, Object element) {
				ILabelProvider labelProvider = (ILabelProvider) ((StructuredViewer) viewer).getLabelProvider();
				String text = null;
				int columnCount;
				if (labelProvider instanceof CellLabelProvider
						&& element instanceof BundleModel) {
					final Control viewerControl = viewer.getControl();
					if (viewerControl instanceof Tree) {
						columnCount = ((Tree) viewerControl).getColumnCount();
						for (int i = 0; i < columnCount; i++) {
							text = getColumnText(element, i);
							if (text == null) {
								return false;
							}
							if (wordMatches(text)) {
								return true;
							}
						}
						return false;
					}
				}
				return false;
			}
		};
		// With a leading wildcard the pattern matches anywhere in a column, so typing part of a
		// version or location finds the row.
		patternFilter.setIncludeLeadingWildcard(true);
		FilteredTree bundlesTable =
			new FilteredTree(control, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL, patternFilter, true);

		tViewer = bundlesTable.getViewer();
		table = tViewer.getTree();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The counter is refreshed on every repaint, so it follows the tree's item count after
		// filtering, refreshes and edits without explicit calls.
		table.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				updateLabel();
			}
		});

		Composite buttonsPanel = new Composite(control, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginHeight = 0;
		buttonsPanel.setLayout(layout);
		GridData gdBP = new GridData(GridData.FILL_VERTICAL);
		buttonsPanel.setLayoutData(gdBP);
		// With a form toolkit the widgets take the form's look; without one (for example when
		// shown in a plain dialog) they are created through SWTFactory, and both branches assign
		// the same fields.
		if (toolkit != null) {
			addButton = toolkit.createButton(buttonsPanel,
				NLSMessages.BundlesSection_Add_Button, SWT.PUSH);
			removeButton = toolkit.createButton(buttonsPanel,
				NLSMessages.BundlesSection_Remove_Button, SWT.PUSH);
			addReqButton = toolkit.createButton(buttonsPanel,
				NLSMessages.BundlesSection_Add_Required_Button, SWT.PUSH);
			upButton = toolkit.createButton(buttonsPanel,
				NLSMessages.BundlesSection_Up_Button, SWT.PUSH);
			downButton = toolkit.createButton(buttonsPanel,
				NLSMessages.BundlesSection_Down_Button, SWT.PUSH);
			propsButton = toolkit.createButton(buttonsPanel,
				NLSMessages.BundlesSection_Edit_Button, SWT.PUSH);
			totalCounter = toolkit.createLabel(buttonsPanel,
				NLS.bind(NLSMessages.ImageDescriptionEditor_Total_Count, Integer.toString(0)));
			totalCounter.setForeground(toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE"));
			includeOptionalButton = toolkit.createButton(control,
				NLSMessages.BundlesSection_Include_Optional_Button, SWT.CHECK);
		} else {
			addButton = SWTFactory.createPushButton(buttonsPanel,
				NLSMessages.BundlesSection_Add_Button, null);
			removeButton = SWTFactory.createPushButton(buttonsPanel,
				NLSMessages.BundlesSection_Remove_Button, null);
			addReqButton = SWTFactory.createPushButton(buttonsPanel,
				NLSMessages.BundlesSection_Add_Required_Button, null);
			upButton = SWTFactory.createPushButton(buttonsPanel,
				NLSMessages.BundlesSection_Up_Button, null);
			downButton = SWTFactory.createPushButton(buttonsPanel,
				NLSMessages.BundlesSection_Down_Button, null);
			propsButton = SWTFactory.createPushButton(buttonsPanel,
				NLSMessages.BundlesSection_Edit_Button, null);
			totalCounter = SWTFactory.createLabel(buttonsPanel,
				NLS.bind(NLSMessages.ImageDescriptionEditor_Total_Count, Integer.toString(0)), 1);
			includeOptionalButton = SWTFactory.createCheckButton(
				control, NLSMessages.BundlesSection_Include_Optional_Button, null, true, 1);
		}
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addReqButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		upButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		downButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		propsButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		totalCounter.setLayoutData(
			new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_END));
		includeOptionalButton.setLayoutData(
			new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));

		// Everything except Add depends on the selection and is enabled later by updateButtons.
		removeButton.setEnabled(false);
		addReqButton.setEnabled(false);
		upButton.setEnabled(false);
		downButton.setEnabled(false);
		propsButton.setEnabled(false);

		// The status line starts excluded from the layout and is shown by refreshStatus only when
		// a non-OK status exists.
		if (statusSectionDecoration != null) {
			statusLine = (StatusLine) statusSectionDecoration.createStatusLine(control);
			statusLineData.horizontalSpan = 2;
			statusLineData.exclude = true;
			statusLine.setLayoutData(statusLineData);
		}

		addButton.addSelectionListener(this);
		removeButton.addSelectionListener(this);
		addReqButton.addSelectionListener(this);
		upButton.addSelectionListener(this);
		downButton.addSelectionListener(this);
		propsButton.addSelectionListener(this);

		TreeColumn tc1 = new TreeColumn(table, SWT.LEFT);
		tc1.setWidth(300);
		tc1.setText(NLSMessages.BundlesSection_Bundle_Column);
		TreeColumn tc2 = new TreeColumn(table, SWT.RIGHT);
		tc2.setWidth(80);
		tc2.setText(NLSMessages.BundlesSection_Start_Level_Column);
		TreeColumn tc3 = new TreeColumn(table, SWT.LEFT);
		tc3.setWidth(120);
		tc3.setText(NLSMessages.BundlesSection_Policy_Column);
		TreeColumn tc4 = new TreeColumn(table, SWT.LEFT);
		tc4.setWidth(200);
		tc4.setText(NLSMessages.BundlesSection_Location_Column);

		// The fifth column exists only in this mode; the boot-ini editor (case 4) and
		// getColumnText case 4 are reached only when it is present.
		if (Activator.BOOT_INI_UI) {
			TreeColumn tc5 = new TreeColumn(table, SWT.LEFT);
			tc5.setWidth(80);
			tc5.setText(NLSMessages.BundlesSection_IniFile);
		}
		ColumnViewerToolTipSupport.enableFor(tViewer);
		// On Windows a label provider that paints styled text through update is used; elsewhere
		// the table label provider interface supplies per-column text and images.
		if (PlatformUtils.isWindows()) {
			tViewer.setLabelProvider(new LabelProviderWin());
		} else {
			tViewer.setLabelProvider(new LabelProviderLinux());
		}

		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent e) {
				super.keyPressed(e);
				// DEL goes through removeBundleAction, which returns early when the remove button
				// is disabled, so the key obeys the same system-bundle and enabled rules as the
				// button.
				if (e.keyCode == SWT.DEL) {
					removeBundleAction();
				}
			}
		});

		// A single TreeEditor is shared by all in-place editors; grabHorizontal makes the editor
		// widget fill the cell width.
		final TreeEditor editor = new TreeEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent event) {
				Point pt = new Point(event.x, event.y);
				// Editing starts only on a double click; any editor still open from an earlier
				// click is disposed first so only one exists at a time.
				if (event.count == 2) {
					if (!enabled) {
						return;
					}
					final TreeItem tItem;
					final BundleModel model;
					final int column;
					Control old = editor.getEditor();
					if (old != null) {
						old.dispose();
					}
					tItem = table.getItem(pt);
					if (tItem == null) {
						return;
					}
					model = (BundleModel) tItem.getData();

					// System bundles are read-only here, matching the remove and properties
					// buttons, which also refuse them.
					if (model == null || model.isSystemBundle()) {
						return;
					}
					ViewerCell cell = tViewer.getCell(pt);
					if (cell == null) {
						return;
					}
					column = cell.getColumnIndex();
					switch (column) {
						case 1: { // start level
							// Spinner range starts at 0, the value shown as the "last" label in
							// the start level column.
							startLevelEditor = new Spinner(table, SWT.NONE);
							startLevelEditor.setMinimum(0);
							startLevelEditor.setMaximum(Integer.MAX_VALUE);
							startLevelEditor.setSelection(model.getStartLevel());
							// Focus is set on a later event loop turn so the tree finishes
							// handling the click first; the focusLost listener is what commits the
							// value, so the spinner must actually hold focus.
							startLevelEditor.getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									startLevelEditor.setFocus();
								}
							});
							editor.setEditor(startLevelEditor, tItem, column);
							// Leaving the spinner commits; the text is read before dispose,
							// because the widget cannot be queried afterwards, and an empty text
							// leaves the level unchanged.
							startLevelEditor.addFocusListener(new FocusAdapter() {
								public void focusLost(FocusEvent e) {
									String sl = startLevelEditor.getText();
									startLevelEditor.dispose();
									if (sl.length() > 0) {
										int lvl = Integer.parseInt(sl);
										// Goes through setStartLevel, which also moves the row so
										// the list stays ordered by start level; the row is then
										// reselected and revealed at its new place.
										setStartLevel(model, lvl);
										tViewer.update(model, null);
										tViewer.setSelection(new StructuredSelection(model), true);
									}
								}
							});
							// Pressing Enter in the spinner commits exactly as losing focus does.
							startLevelEditor.addSelectionListener(new SelectionAdapter() {
								public void widgetDefaultSelected(SelectionEvent e) {
									String sl = startLevelEditor.getText();
									startLevelEditor.dispose();
									if (sl.length() > 0) {
										int lvl = Integer.parseInt(sl);
										setStartLevel(model, lvl);
										tViewer.update(model, null);
										tViewer.setSelection(new StructuredSelection(model), true);
									}
								}
							});
							break;
						}
						case 2: { // activation policy
							final CCombo activationPolicyEditor = new CCombo(table, SWT.SINGLE | SWT.READ_ONLY);
							Set<Entry<String, String>> policies = ACTIVATION_POLICIES.entrySet();
							for (Entry<String, String> entry : policies) {
								// Fragments are offered only the "false" and "no_install"
								// policies, the same rule setActivationPolicy enforces.
								if ("fragment".equals(model.getBundleType()) && !"false".equals(entry.getKey()) && !"no_install".equals(entry.getKey())) {
									continue;
								}
								activationPolicyEditor.add(entry.getValue());
							}
							// A policy key missing from the map leaves the combo with no
							// selection.
							String policyName = ACTIVATION_POLICIES.get(model.getActivationPolicy());
							if (policyName != null) {
								activationPolicyEditor.select(activationPolicyEditor.indexOf(policyName));
							}
							activationPolicyEditor.getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									activationPolicyEditor.setFocus();
								}
							});
							editor.setEditor(activationPolicyEditor, tItem, column);
							// Picking an entry commits immediately: the label is mapped back to
							// its key by scanning the map, the combo is disposed and the row
							// redrawn.
							activationPolicyEditor.addSelectionListener(new SelectionAdapter() {
								public void widgetSelected(SelectionEvent event) {
									Set<Entry<String, String>> policies = ACTIVATION_POLICIES.entrySet();
									for (Entry<String, String> entry : policies) {
										if (activationPolicyEditor.getText().equals(entry.getValue())) {
											setActivationPolicy(model, entry.getKey());
											break;
										}
									}
									activationPolicyEditor.dispose();
									tViewer.update(model, null);
								}
							});
							// Losing focus without a pick commits whatever label the combo shows;
							// an empty text matches no entry and changes nothing.
							activationPolicyEditor.addFocusListener(new FocusAdapter() {
								public void focusLost(FocusEvent e) {
									Set<Entry<String, String>> policies = ACTIVATION_POLICIES.entrySet();
									for (Entry<String, String> entry : policies) {
										if (activationPolicyEditor.getText().equals(entry.getValue())) {
											setActivationPolicy(model, entry.getKey());
											break;
										}
									}
									activationPolicyEditor.dispose();
									tViewer.update(model, null);
								}
							});
							break;
						}

						case 4: { // boot ini
							List<String> bootIniList = provider.getBuilder().getBootInis();
							final CCombo bootIniEditor = new CCombo(table, SWT.SINGLE | SWT.READ_ONLY);
							// The leading empty entry lets the user clear the assignment, which is
							// stored as null below.
							bootIniEditor.add("");
							for (String string : bootIniList) {
								bootIniEditor.add(string);
							}
							if (model.hasBootIni()) {
								bootIniEditor.setText(model.getBootIni());
							}
							bootIniEditor.getDisplay().asyncExec(new Runnable() {

								@Override
								public void run() {
									bootIniEditor.setFocus();
								}
							});
							editor.setEditor(bootIniEditor, tItem, column);
							bootIniEditor.addSelectionListener(new SelectionAdapter() {

								@Override
								public void widgetSelected(SelectionEvent e) {
									String bootIni = bootIniEditor.getText().trim();
									if (bootIni.length() > 0) {
										model.setBootIni(bootIni);
									} else {
										model.setBootIni(null);
									}
									bootIniEditor.dispose();
									tViewer.update(model, null);
								}
							});
							bootIniEditor.addFocusListener(new FocusAdapter() {

								@Override
								public void focusLost(FocusEvent e) {
									String bootIni = bootIniEditor.getText().trim();
									if (bootIni.length() > 0) {
										model.setBootIni(bootIni);
									} else {
										model.setBootIni(null);
									}
									bootIniEditor.dispose();
									tViewer.update(model, null);
								}
							});
							break;
						}
					}
				}

			};
		});

		tViewer.setContentProvider(new ITreeContentProvider(){
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				updateAddReqButtonState();
			}

			@Override
			public void dispose() {
				// do nothing
			}

			@Override
			public boolean hasChildren(Object element) {
				// Only the image description has children, so bundles are leaves and the tree
				// shows a flat list under the hidden input.
				return element instanceof ImageDescriptionModel;
			}

			@Override
			public Object getParent(Object element) {
				if (element instanceof BundleModel) {
					return ((BundleModel)element).getImageDescription();
				} else {
					return null;
				}
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof ImageDescriptionModel) {
					// Children of the input are the same bundle list as the top-level elements.
					return getElements(parentElement);
				}
				return new Object[0];
			}

			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof ImageDescriptionModel) {
					// Only bundle components are shown; other component types in the model do not
					// appear as rows.
					List<BundleModel> bundles = ((ImageDescriptionModel) inputElement).getComponents(BundleModel.class);
					if (bundles != null) {
						return bundles.toArray();
					}
				}
				return new Object[0];
			}
		});
		table.addDisposeListener(
			new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					// Undoes the listener registration made at the end of the constructor and
					// frees every overlay image; clearing the values view also empties the map.
					PDECore.getDefault().getModelManager().removePluginModelListener(BundlesSection.this);
					Collection<Image> images = customImages.values();
					for (Image image : images) {
						image.dispose();
					}
					images.clear();
				}
			}
		);

		// Post-selection events are used, so button states follow keyboard and mouse selection
		// after the selection settles.
		tViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent aEvent) {
				updateButtons();
			}
		});
		PDECore.getDefault().getModelManager().addPluginModelListener(this);
	}

	public void updateView() {
		tViewer.refresh();
	}

	/**
	 * May be called from a non-UI thread, so the refresh is posted to the display; disposal is
	 * checked again inside the runnable because the control can be disposed before it runs.
	 */
	public void modelsChanged(PluginModelDelta aDelta) {
		final Control control = tViewer.getControl();
		if (!control.isDisposed()) {
			control.getDisplay().asyncExec(new Runnable(){
				public void run() {
					if (!control.isDisposed()) {
						tViewer.refresh();
					}
				}
			});
		}
	}

	private void updateButtons() {
		updateRemoveButtonState();
		updateAddReqButtonState();
		updateUpButtonState();
		updateDownButtonState();
		updatePropsButtonState();
	}

	private void updateLabel() {
		if (totalCounter == null || totalCounter.isDisposed()) {
			return;
		}
		totalCounter.setText(NLS.bind(NLSMessages.ImageDescriptionEditor_Total_Count,
				Integer.toString(table.getItemCount())));
	}

	private void updateAddReqButtonState() {
		// Add Required needs at least one bundle to compute requirements from.
		addReqButton.setEnabled(model != null && model.getComponents(BundleModel.class).size() > 0);
	}

	public Composite getControl() {
		return control;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// no implementation
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() == addButton) {
			addBundlesAction();
		} else if (e.getSource() == removeButton) {
			removeBundleAction();
		} else if (e.getSource() == addReqButton) {
			addRequiredBundlesAction();
		} else if (e.getSource() == upButton) {
			upAction();
		} else if (e.getSource() == downButton) {
			downAction();
		} else if (e.getSource() == propsButton) {
			propertiesAction();
		}
	}

	/**
	 * Swaps each selected bundle with the row directly above it, reading row positions from the
	 * tree; updateUpButtonState ensures no selected row is first and each neighbour has the same
	 * start level.
	 */
	private void upAction() {
		final TreeItem[] selected = table.getSelection();
		if (selected != null && selected.length > 0) {
			model.execute(new ModelProcessor() {
				public void process(ImageDescriptionModel model) {
					for (int i = selected.length - 1; i >= 0; i--) {
						ComponentModel component1 = (ComponentModel) table.getItem(table.indexOf(selected[i]) - 1).getData();
						ComponentModel component2 = (ComponentModel) selected[i].getData();
						model.swapComponents(component1, component2);
					}
			}});
		}
		table.showSelection();
		updateUpButtonState();
		updateDownButtonState();
	}

	private void updateUpButtonState() {
		TreeItem[] selected = table.getSelection();
		boolean enabled = true;

		// Moving up is allowed only if every selected row has a predecessor on the same start
		// level, so reordering never mixes start-level groups.
		if (selected == null || selected.length == 0) {
			enabled = false;
		} else {
			for (TreeItem element : selected) {
				int index = table.indexOf(element);
				if (index == 0) {
					enabled = false;
					break;
				}
				// Start levels are compared with plain inequality, so a level 0 row and its
				// neighbour must both be 0 to swap.
				BundleModel component1 = (BundleModel) table.getItem(index - 1).getData();
				BundleModel component2 = (BundleModel) element.getData();
				if (component1.getStartLevel() != component2.getStartLevel()) {
					enabled = false;
					break;
				}
			}
		}
		upButton.setEnabled(enabled);
	}

	private void updatePropsButtonState() {
		boolean enabled = true;

		// Properties stay disabled for an empty selection or when any selected row is a system
		// bundle.
		int selCount = table.getSelectionCount();
		if (selCount != 0) {
			TreeItem[] selected = table.getSelection();
			for (TreeItem element : selected) {
				int index = table.indexOf(element);
				BundleModel model = (BundleModel) table.getItem(index).getData();
				enabled &= !model.isSystemBundle();
			}
		} else {
			enabled = false;
		}
		propsButton.setEnabled(enabled);
	}

	private void updateRemoveButtonState() {
		boolean enabled = true;

		int selCount = table.getSelectionCount();
		if (selCount != 0) {
			TreeItem[] selected = table.getSelection();
			for (TreeItem element : selected) {
				int index = table.indexOf(element);
				BundleModel model = (BundleModel) table.getItem(index).getData();
				enabled &= !model.isSystemBundle();
			}
		} else {
			enabled = false;
		}
		// Remove also requires the section-wide enabled flag set by setEnabled.
		removeButton.setEnabled(enabled && this.enabled);
	}

	/**
	 * Mirror of upAction: each selected bundle is swapped with the row directly below, which
	 * updateDownButtonState guarantees exists and shares its start level.
	 */
	private void downAction() {
		final TreeItem[] selected = table.getSelection();
		if (selected != null && selected.length > 0) {
			model.execute(new ModelProcessor() {
				public void process(ImageDescriptionModel model) {
					for (TreeItem element : selected) {
						ComponentModel component1 = (ComponentModel) element.getData();
						int elementIndex = table.indexOf(element);
						ComponentModel component2 = (ComponentModel) table.getItem(elementIndex + 1).getData();
						model.swapComponents(component1, component2);
					}
			}});
		}
		table.showSelection();
		updateUpButtonState();
		updateDownButtonState();
	}

	private void updateDownButtonState() {
		TreeItem[] selected = table.getSelection();
		boolean enabled = true;
		// Index of the last row; a selected row there cannot move down. With 6 rows this is 5.
		int last = table.getItemCount() - 1;

		if (selected == null || selected.length == 0) {
			enabled = false;
		} else {
			for (TreeItem element : selected) {
				int elementIndex = table.indexOf(element);
				if (elementIndex == last) {
					enabled = false;
					break;
				}
				BundleModel component1 = (BundleModel) element.getData();
				BundleModel component2 = (BundleModel) table.getItem(elementIndex + 1).getData();
				if (component1.getStartLevel() != component2.getStartLevel()) {
					enabled = false;
					break;
				}
			}
		}
		downButton.setEnabled(enabled);
	}

	private void addRequiredBundlesAction() {
		// Only bundles backed by a PDE plugin model seed the resolve; file-system bundles are
		// added to the state later but are not resolution roots here.
		List<BundleDescription> decriptions = new ArrayList<>();

		List<BundleModel> modelBundles = model.getComponents(BundleModel.class);
		for (BundleModel bundleModel : modelBundles) {
			Object object = bundleModel.getBundleObject();
			if (object instanceof IPluginModelBase) {
				IPluginModelBase iPluginModelBase = (IPluginModelBase) object;
				decriptions.add(iPluginModelBase.getBundleDescription());
			}
		}
		// Nothing to resolve from: inform the user and stop before building a state.
		if (decriptions.isEmpty()) {
			MessageDialog.openInformation(UIUtils.getActiveWorkbenchShell(), NLSMessages.BundlesSection_Required_Bundles_Title,
					NLSMessages.BundlesSection_Empty_Required_Bundles_Message);
			return;
		}
		StateObjectFactory factory = Platform.getPlatformAdmin().getFactory();
		State pdeState = PDECore.getDefault().getModelManager().getState().getState();
		// Resolving happens on a copy of the PDE state, so the extra bundles and the changed
		// properties below do not leak into PDE's own state.
		State state = factory.createState(pdeState);
		boolean includeOptional = includeOptionalButton.getSelection();
		// Yields "true" or "false"; it is written into every platform property dictionary so the
		// resolver follows the checkbox when deciding whether optional imports must resolve.
		String includeOptionalPropValue = "" + includeOptional;
		for (Dictionary dictionary : state.getPlatformProperties()) {
			dictionary.put("osgi.resolveOptional", includeOptionalPropValue);
		}
		state.setResolver(Platform.getPlatformAdmin().createResolver());
		// Jars referenced by file system path are added before resolving so their requirements and
		// capabilities take part.
		addExternalBundles(state);
		state.resolve(decriptions.toArray(new BundleDescription[decriptions.size()]));

		// The PDE state is passed along but the requirements are read from the resolved copy.
		addNewRequiredBundles(pdeState, state, includeOptional);
	}

	private void propertiesAction() {
		IStructuredSelection sel = (IStructuredSelection) tViewer.getSelection();
		final List<BundleModel> bundles = new ArrayList<>();
		// Non-bundle selection entries are ignored; with none left the dialog is not opened.
		for (Iterator it = sel.iterator(); it.hasNext();) {
			Object item = it.next();
			if (!(item instanceof BundleModel)) {
				continue;
			}
			BundleModel model = (BundleModel) item;
			bundles.add(model);
		}
		if (bundles.isEmpty()) {
			return;
		}
		ImageBuilder builder = provider.getBuilder();
		List<String> bootInis = builder.getBootInis();
		Shell shell = UIUtils.getActiveWorkbenchShell();
		final BundlePropertiesDialog dialog = new BundlePropertiesDialog(shell, bundles, bootInis, model);
		final int res = dialog.open();
		if (res == Window.OK) {
			final Integer startLevel = dialog.getStartLevel();
			final String policy = dialog.getActivationPolicy();
			final String iniFile = dialog.getBootIni();
			final BundleModel selectedBundle = dialog.getSelectedBundle();

			model.execute(new ModelProcessor() {

				@Override
				public void process(ImageDescriptionModel model) {
					// A non-null selected bundle means the dialog swapped in a different bundle:
					// it replaces the first selected one at the same index, gets the chosen start
					// level, and the model is re-sorted; the other dialog values are then not
					// applied.
					if (selectedBundle != null) {
						int index = model.getComponents().indexOf(bundles.get(0));
						model.removeComponent(bundles.get(0));
						if (startLevel != null) {
							selectedBundle.setStartLevel(startLevel);
						}
						bundles.set(0, selectedBundle);
						model.addComponent(selectedBundle, index);
						ModelHelper.sortBundleModel(model, false);
					} else {
						if (startLevel != null) {
							// Null start level or policy means the dialog left that value
							// unchanged for the whole selection.
							setStartLevel(bundles, startLevel);
						}
						if (policy != null) {
							for (BundleModel bundle : bundles) {
								setActivationPolicy(bundle, policy);
							}
						}
						if (Activator.BOOT_INI_UI) {
							for (BundleModel bundle : bundles) {
								// Boot ini is written for every selected bundle in this mode,
								// including null, which clears it.
								bundle.setBootIni(iniFile);
							}
						}
					}
				}
			});
			// Restores the original selection so the edited rows stay selected after the model
			// change.
			tViewer.setSelection(sel, true);
		}
	}

	/**
	 * Descriptions that cannot be found are skipped (and logged), so the result may be shorter
	 * than the input list.
	 */
	private static List<BundleDescription> getBundleDescriptions(State state, List<BundleModel> models) {
		List<BundleDescription> descriptions = new ArrayList<>();
		for (BundleModel model : models) {
			BundleDescription description = getBundleDescription(state, model);
			if (description != null) {
				descriptions.add(description);
			}
		}
		return descriptions;
	}

	/**
	 * PDE locations are looked up through the bundle's plugin model; file-system locations through
	 * the state, where addExternalBundles stored them under the same location string. Any other
	 * location yields null without a warning.
	 */
	private static BundleDescription getBundleDescription(State state, BundleModel model) {
		BundleDescription description = null;
		if (ModelHelper.isPDEBundleLocation(model.getLocation())) {
			IPluginModelBase pluginModel = (IPluginModelBase) model.getBundleObject();
			if (pluginModel != null) {
				description = pluginModel.getBundleDescription();
			}
			if (description == null) {
				Activator.warning(NLS.bind(NLSMessages.BundlesSection_Cannot_Find_Entry_State, model), null);
			}
		} else if (ModelHelper.isFileSystemPath(model.getLocation())) {
			description = state.getBundleByLocation(model.getLocation());
			if (description == null) {
				Activator.warning(NLS.bind(NLSMessages.BundlesSection_Cannot_Find_Entry_State, model), null);
			}
		}
		return description;
	}

	private void addNewRequiredBundles(State pdeState, State resolveState, boolean includeOpt) {
		List<BundleModel> allModels = model.getComponents(BundleModel.class);
		List<BundleDescription> allDescs = getBundleDescriptions(resolveState, allModels);
		// Requirements are computed over all current bundles, not only plugin-backed ones, so
		// external jars also contribute.
		BundleDescription[] requiredBundles0 = PDEUtils.getRequiredBundles(resolveState, allDescs, includeOpt);
		Set<BundleModel> requiredBundles = new HashSet<>();
		for (int i = 0; i < requiredBundles0.length; i++) {
			// A required bundle is offered only if PDE has a plugin model for it; the set drops
			// duplicates and the contains check skips bundles already in the image, relying on
			// BundleModel equality.
			IPluginModelBase bundle = PDEUtils.findBundle(requiredBundles0[i]);
			if (bundle != null) {
				BundleModel model = ModelFactory.createBundle(bundle);
				if (!allModels.contains(model)) {
					requiredBundles.add(model);
				}
			}
		}
		Shell shell = UIUtils.getActiveWorkbenchShell();
		if (requiredBundles.size() == 0) {
			MessageDialog.openInformation(shell, NLSMessages.BundlesSection_Required_Bundles_Title,
					NLSMessages.BundlesSection_Empty_Required_Bundles_Message);
			return;
		}
		AddRequiredBundlesDialog dialog = new AddRequiredBundlesDialog(
				shell, requiredBundles.toArray(), "com.zalnoren.tools.builder.add_req_bundles_dialog");
		dialog.setLabelProvider(new OSGILabelProvider());
		final int res = dialog.open();
		final Object[] selected;
		if (res == Window.OK && (selected = dialog.getSelected()).length > 0) {
			final ImageBuilder builder = provider.getBuilder();
			model.execute(new ModelProcessor() {
				public void process(ImageDescriptionModel model) {
					try {
						// Layout and redraw are suspended for the batch of inserts and restored in
						// finally, so the control repaints even if an insert throws.
						control.setLayoutDeferred(true);
						control.setRedraw(false);

						// New bundles without their own start level get the highest level already
						// used, or 4 if that is higher; for levels 2, 6 and 3 this is 6.
						int maxStartLevel = findMaxStartLevel(model.getComponents(BundleModel.class));

						for (Object element : selected) {
							BundleModel bundleModel = (BundleModel) element;
							if (bundleModel != null) {
								builder.initializeComponent(bundleModel, model);
								if (!bundleModel.hasStartLevel()) {
									bundleModel.setStartLevel(maxStartLevel);
								}
								int bundleSL = bundleModel.getStartLevel();
								// Each bundle is inserted after the last bundle at or below its
								// level, keeping the list ordered by start level.
								int findIndex = findIndexToAdd(bundleSL, model);
								model.addComponent(bundleModel, findIndex);
							}
						}
					} finally {
						control.setLayoutDeferred(false);
						control.setRedraw(true);
					}
				}
			});
		}
	}

	private void addExternalBundles(State state) {
		List<BundleModel> bundles = model.getComponents(BundleModel.class);
		Hashtable<String, String> manifest = new Hashtable<>();

		for (BundleModel bundle : bundles) {
			// Bundles without a location cannot be read; they are logged and skipped.
			if (bundle.getLocation() == null) {
				Activator.warning(NLS.bind(NLSMessages.BundlesSection_No_Bundle_Model_Location, bundle), null);
				continue;
			}
			// Only bundles given as file system paths are read from disk; PDE bundles are already
			// in the copied state.
			if (!ModelHelper.isFileSystemPath(bundle.getLocation())) {
				continue;
			}

			InputStream stream = null;

			ZipFile jarFile = null;
			try {
				File bundleFile = ModelHelper.getBundleFile(bundle);
				if (bundleFile == null) {
					throw new IOException(NLSMessages.BundlesSection_Cannot_Find_File_Error);
				}
				jarFile = new ZipFile(bundleFile);
				ZipEntry entry = jarFile.getEntry("META-INF/MANIFEST.MF");
				stream = jarFile.getInputStream(entry);

				// Reading the manifest from the jar gives the headers needed to build a bundle
				// description without installing anything.
				manifest = new Hashtable<>(ManifestUtils.getManifestHeaders(stream));

				BundleDescription desc = state.getFactory().createBundleDescription(state,
						manifest, bundle.getLocation(), state.getHighestBundleId() + 1);

				// A bundle with the same symbolic name and version is removed first so the
				// external jar replaces it in the resolve.
				removeDuplicateBundleFromState(state, desc);
				state.addBundle(desc);
			} catch (Exception e) {
				Activator.warning(NLS.bind(NLSMessages.BundlesSection_Cannot_Load_Bundle, bundle, bundle.getLocation()), null);
			} finally {
				// Stream and zip are closed whether or not reading succeeded.
				FileUtils.close(stream);
				FileUtils.close(jarFile);
			}
		}
	}

	private static void removeDuplicateBundleFromState(State state, BundleDescription desc) {
		if (desc.getSymbolicName() == null) {
			// The symbolic name is not necessary required for the bundle.
			return;
		}

		// Looked up by symbolic name and version; only an entry whose non-null version equals the
		// new one is removed.
		BundleDescription dupCandidate = state.getBundle(desc.getSymbolicName(), desc.getVersion());
		if (dupCandidate == null) {
			return;
		} else if (dupCandidate.getVersion() != null && dupCandidate.getVersion().equals(desc.getVersion())) {
			state.removeBundle(dupCandidate);
		}
	}

	private void removeBundleAction() {
		// The button state is the gate for both the button and the DEL key.
		if (!removeButton.isEnabled()) {
			return;
		}
		final TreeItem[] selected = table.getSelection();
		if (selected != null && selected.length > 0) {
			final int selectedIndex = table.indexOf(selected[0]);
			model.execute(new ModelProcessor() {
				public void process(ImageDescriptionModel model) {
					// Removes from the end of the selection array backwards.
					for (int i = selected.length - 1; i >= 0; i--) {
						model.removeComponent((ComponentModel) selected[i].getData());
					}
				}
			});
			// Reselects the row that now sits where the first removed row was, or the last row if
			// the list got shorter than that; with 5 rows and row 4 removed, 4 rows remain and row
			// 3 is selected.
			if (table.getItemCount() > selectedIndex) {
				table.setSelection(table.getItem(selectedIndex));
			} else if (table.getItemCount() > 0) {
				table.setSelection(table.getItem(table.getItemCount() - 1));
			}
		}
		updateButtons();
	}

	private void addBundlesAction() {
		final int maxStartLevel;
		List<BundleModel> modelBundles = model.getComponents(BundleModel.class);
		// The default level is computed before the dialog opens, from the bundles already in the
		// image.
		maxStartLevel = findMaxStartLevel(modelBundles);
		final AddBundlesDialog dialog = new AddBundlesDialog(UIUtils.getActiveWorkbenchShell(), model, true);
		final int res = dialog.open();
		final Object[] selected;
		if (res == Window.OK && (selected = dialog.getSelected()).length > 0) {
			final ImageBuilder builder = provider.getBuilder();
			model.execute(new ModelProcessor() {
				public void process(ImageDescriptionModel model) {
					try {
						control.setLayoutDeferred(true);
						control.setRedraw(false);
						for (Object element : selected) {
							BundleModel bundle = (BundleModel) element;
							builder.initializeComponent(bundle, model);
							if (!bundle.hasStartLevel()) {
								bundle.setStartLevel(maxStartLevel);
							}
							int bundleSL = bundle.getStartLevel();
							int findIndex = findIndexToAdd(bundleSL, model);
							model.addComponent(bundle, findIndex);
						}
					} finally {
						control.setLayoutDeferred(false);
						control.setRedraw(true);
					}
				}
			});
			// The newly added bundles become the selection and are revealed.
			tViewer.setSelection(new StructuredSelection(selected), true);
		}
	}

	/**
	 * Returns the insertion index just after the last bundle whose level is not above sl, checked
	 * up to the first bundle above it; non-bundle components are skipped. For bundle levels 1, 2,
	 * 4, 4, 5 and sl 4 this gives 4, before the level 5 bundle; for sl 0 it gives 0, before a
	 * first bundle at level 1.
	 */
	private static int findIndexToAdd(int sl, ImageDescriptionModel model) {
		int result;

		List<ComponentModel> listComponents = model.listComponentModels();
		int listSize = listComponents.size();
		// An empty model inserts at position 0.
		if (listSize == 0) {
			return listSize;
		}
		result = -1;
		for (int i = 0; i < listComponents.size(); i++) {
			ComponentModel component = listComponents.get(i);
			if (component instanceof BundleModel) {
				BundleModel bundle = (BundleModel) component;
				if (bundle.getStartLevel() > sl) {
					// No bundle at or below sl came earlier, so the new bundle goes right at the
					// first higher one.
					if (result == -1) {
						return i;
					} else {
						return result;
					}
				} else {
					result = i + 1;
				}
			}
		}
		// No bundle is above sl, so the new one goes at the end.
		return listSize;
	}

	/**
	 * Returns the largest start level in the list, never below 4; an empty list gives 4.
	 */
	private static int findMaxStartLevel(List<BundleModel> modelBundles) {
		int maxStartLevel = DEFAULT_STARTLEVEL;

		for (int i = 0; i < modelBundles.size(); i++) {
			maxStartLevel = Math.max(modelBundles.get(i).getStartLevel(), maxStartLevel);
		}
		return maxStartLevel;
	}

	/**
	 * Setting the viewer input rebuilds the rows and, through inputChanged, updates the Add
	 * Required button.
	 */
	public void setModel(ImageDescriptionModel model) {
		this.model = model;
		tViewer.setInput(model);
	}

	public void addBundle(BundleModel src) {
		// A new bundle is shown by rebuilding from the model rather than inserting one row, so its
		// position matches the model order.
		tViewer.setInput(model);
		updateAddReqButtonState();
		updateLabel();
	}

	public void removeBundle(BundleModel src) {
		// A removed bundle is dropped from the viewer directly, without a full rebuild.
		tViewer.remove(src);
		updateAddReqButtonState();
		updateLabel();
	}

	public void updateBundle(BundleModel src) {
		tViewer.setInput(model);
	}

	public boolean getInludeOptional() {
		Button includeOpt = includeOptionalButton;
		// Once the checkbox is gone the answer is false rather than an exception.
		if (includeOpt == null || includeOpt.isDisposed()) {
			return false;
		}
		return includeOpt.getSelection();
	}

	public void setInludeOptional(boolean includeOptional) {
		includeOptionalButton.setSelection(includeOptional);
	}

	public void addIncludeOptionalSelectionListener(SelectionListener listener) {
		includeOptionalButton.addSelectionListener(listener);
	}

	public void removeIncludeOptionalSelectionListener(SelectionListener listener) {
		includeOptionalButton.removeSelectionListener(listener);
	}

	public void refreshStatus() {
		if (statusSectionDecoration == null) {
			return;
		}
		// Only statuses attached to a bundle count toward this section; others are left to other
		// parts of the editor.
		List<ValidationStatus> statuses = model.getStatus();

		CMultiStatus mStatus = new CMultiStatus("com.zalnoren.tools.builder.ui", OK_STATUS, null);
		if (statuses != null && statuses.size() > 0) {
			List<BundleModel> statusElements = new ArrayList<>();
			for (ValidationStatus status : statuses) {
				if (status.getElement() instanceof BundleModel) {
					mStatus.add(new Status(status.getSeverity(), "com.zalnoren.tools.builder.ui",
							status.getMessage()));
					statusElements.add((BundleModel) status.getElement());
				}
			}
		}

		// An OK combined status hides the status line by excluding it from the layout; any other
		// severity shows it.
		if (mStatus.getSeverity() == Status.OK) {
			statusLineData.exclude = true;
		} else {
			statusLineData.exclude = false;
		}
		statusSectionDecoration.updateStatus(mStatus);
		statusLine.updateStatus(mStatus);
		// A deep layout is needed so the status line's include/exclude change reflows the section.
		control.layout(true, true);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Only Add and Remove follow this flag directly; double-click editing reads it too.
		addButton.setEnabled(enabled);
		updateRemoveButtonState();
	}

	private void setStartLevel(BundleModel bundle, int lvl) {
		List<BundleModel> list = new ArrayList<>();
		list.add(bundle);
		setStartLevel(list, lvl);
	}

	/**
	 * Moves the given bundles to the new start level, keeping the components ordered by start level.
	 *
	 * @param aBundles Bundles list
	 * @param lvl New start level
	 */
	private void setStartLevel(final List<BundleModel> aBundles, final int lvl) {
		// Works on a copy so the caller's list is untouched; bundles already at the target level
		// are dropped, and if none remain the model is not changed.
		final List<BundleModel> bundles = new ArrayList<>(aBundles);
		for (Iterator<BundleModel> it = bundles.iterator(); it.hasNext();) {
			BundleModel bm = it.next();
			if (bm.getStartLevel() == lvl) {
				it.remove();
			}
		}

		if (bundles.isEmpty()) {
			return;
		}

		model.execute(new ModelProcessor() {
			public void process(ImageDescriptionModel model) {
				for (BundleModel bundle : bundles) {
					model.removeComponent(bundle);
				}

				// The selected bundles were just removed, so both positions below are computed on
				// the remaining components.
				List<Component> components = model.getComponents();
				// determine position to place selected bundles
				int posHigher = 0;
				// position right after the last bundle whose start level is not above the new one
				for (int i = components.size() - 1; i >= 0; i--) {
					if (!(components.get(i) instanceof BundleComponent)) {
						continue;
					}
					BundleComponent bundle = (BundleComponent) components.get(i);
					// compareStartLevels treats 0 as above every other level, so "last" bundles
					// stay at the end.
					if (compareStartLevels(bundle.getStartLevel(), lvl) <= 0) {
						posHigher = i + 1;
						break;
					}
				}

				int posLower = components.size();
				// position of the first bundle whose start level is not below the new one
				for (int i = 0; i < components.size(); i++) {
					if (!(components.get(i) instanceof BundleComponent)) {
						continue;
					}
					BundleComponent bundle = (BundleComponent) components.get(i);
					if (compareStartLevels(bundle.getStartLevel(), lvl) >= 0) {
						posLower = i;
						break;
					}
				}

				// add selected bundles, updating new start level
				for (BundleModel bundle : bundles) {
					int pos;
					// Compared against the old level, which is why setStartLevel is called only
					// after addComponent. A bundle moving up goes in front of the bundles already
					// at lvl, one moving down goes after them; with levels 2, 2, 3 left and a
					// bundle moving from 1 to 2, posLower is 0 and it becomes the first level-2
					// row.
					if (compareStartLevels(bundle.getStartLevel(), lvl) < 0) {
						pos = posLower;
						// Each insert before posHigher shifts it by one, so posHigher always
						// advances; posLower advances only for its own inserts.
						posLower++;
					} else {
						pos = posHigher;
					}
					model.addComponent(bundle, pos);
					bundle.setStartLevel(lvl);
					posHigher++;
				}
			}
		});
	}

	/**
	 * Orders start levels numerically except that 0 sorts after everything: compare(0, 5) is 1,
	 * compare(3, 0) is -1, compare(2, 7) is -1.
	 */
	private static int compareStartLevels(int s1, int s2) {
		if (s1 == s2) {
			return 0;
		}

		if (s1 == 0) {
			return 1;
		}

		if (s2 == 0) {
			return -1;
		}

		return s1 < s2 ? -1 : 1;
	}

	private static void setActivationPolicy(BundleModel bModel, String policy) {
		// Disallowed policies for fragments are ignored silently, not reported.
		if ("fragment".equals(bModel.getBundleType()) && !"false".equals(policy) && !"no_install".equals(policy)) {
			// can set only false or no_install policy for fragments
			return;
		}
		bModel.setActivationPolicy(policy);
	}

	private Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			// only the first column has an icon
			Image image = labelProvider.getImage(element);;
			if (image == null) {
				image = UIResources.getImage("/icons/obj16/plugin_obj.gif");
			}
	
			List<ValidationStatus> statuses = model.getStatus();
			if (statuses != null) {
				for (ValidationStatus status : statuses) {
					Object statusElement = status.getElement();
					// The first non-OK status for this element decides the overlay: error or
					// warning icon at the bottom left.
					if (element.equals(statusElement)) {
						int severity = status.getSeverity();
						if (severity != IStatus.OK) {
							ImageDescriptor ovrIcon = null;
							if (severity == IStatus.ERROR) {
								ovrIcon = UIResources.getImageDescriptor("/icons/ovr16/error_co.gif");
							} else if (severity == IStatus.WARNING) {
								ovrIcon = UIResources.getImageDescriptor("/icons/ovr16/warning_co.gif");
							}
							// A fresh composite image is made on each call; the one cached for
							// this element is disposed before being replaced, so at most one
							// overlay per element stays alive.
							Image newImage = new DecorationOverlayIcon(image, ovrIcon, IDecoration.BOTTOM_LEFT).createImage();
							if (customImages.containsKey(element)) {
								Image oldImage = customImages.get(element);
								if (oldImage != null) {
									oldImage.dispose();
								}
							}
							customImages.put(element, newImage);
							return newImage;
						}
					}
				}
			}
			if (image != null) {
				return image;
			}
			return UIResources.getImage("/icons/obj16/plugin_obj.gif");
		} else {
			return null;
		}
	}

	private String getColumnText(Object element, int columnIndex) {
		BundleModel model = (BundleModel) element;
		String result = "";
		switch (columnIndex) {
		case 0: {
			result = labelProvider.getText(element);
			break;
		}
		case 1: {
			// Start level 0 is shown as the "last" label rather than a number.
			if (model.getStartLevel() == 0) {
				result += NLSMessages.BundlesSection_Last_Label;
			} else {
				result += model.getStartLevel();
			}
			break;
		}
		case 2: {
			// An unknown policy key maps to null, which the final line turns into an empty string.
			result = ACTIVATION_POLICIES.get(model.getActivationPolicy());
			break;
		}
		case 3: {
			result = getLocationText(model);
			break;
		}
		case 4: {
			result = model.hasBootIni() ? model.getBootIni() : "";
			break;
		}
		}
		// Never returns null, so callers such as the filter and the Windows styling can use the
		// text directly.
		return result != null ? result : "";
	}

	private static String getLocationText(BundleModel model) {
		String location = model.getLocation();
		if (location == null) {
			return null;
		}
		try {
			// Workspace and target platform locations are shown as fixed labels instead of paths.
			if (location.startsWith("ws:")) {
				return WORKSPACE_LOCATION;
			} else if (location.startsWith("tp:")
					|| location.startsWith("target:")) {
				return TARGET_PLATFORM_LOCATION;
			} else if (location.startsWith("file:")) {
				// A file URI is turned into a plain file system path.
				URI uri = new URI(location);
				return new File(uri).getPath();
			} else if (location.startsWith(NLSMessages.BundlesSection_Maven_Label)) {
				// The Maven prefix is stripped; a relative remainder is resolved against the
				// folder of the image description file, and if that folder is unknown the result
				// is null.
				location = location.substring(NLSMessages.BundlesSection_Maven_Label.length());
				String imagePath = model.getImageDescription() != null ?
						model.getImageDescription().getLocation() : null;
				imagePath =  imagePath != null ?
						ModelHelper.getContainingFolder(imagePath).toString() : null;

				return (!ModelHelper.isRelativePath(location) || imagePath != null) ?
						new File(ModelHelper.getAbsolutePath(location, imagePath != null ? imagePath : ""))
								.getPath() : null;
			} else {
				// Any other scheme shows the bundle file path when one can be found, otherwise the
				// raw location.
				File bundleFile = ModelHelper.getBundleFile(model);
				return bundleFile == null ? location : bundleFile.getPath();
			}
		} catch (IllegalArgumentException | URISyntaxException e) {
			// do nothing
		}
		// Reached only when parsing fails; for a Maven location the variable already has the
		// prefix removed.
		return location;
	}

	/**
	 * Supplies tooltips for rows and also serves as the ILabelProvider used by the pattern filter,
	 * delegating name and icon to column 0.
	 */
	private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {

		public String getToolTipText(Object element) {
			if(element instanceof BundleModel) {
				BundleModel model = (BundleModel) element;
				String location = model.getLocation();
				if (location == null) {
					return null;
				}
				// Maven locations reuse the column's resolved path; everything else shows the full
				// bundle file path, or no tooltip if the file cannot be determined.
				if (location.startsWith(NLSMessages.BundlesSection_Maven_Label)) {
					return getLocationText(model);
				}
				try {
					File bundleFile = ModelHelper.getBundleFile(model);
					if (bundleFile == null) {
						return null;
					}
					return bundleFile.getPath();
				} catch (URISyntaxException e) {
					Activator.warning(NLS.bind(NLSMessages.BundlesSection_Invalid_Location_Error,
							model, model.getLocation()), e);
				}
			}
			return null;
		}

		public Point getToolTipShift(Object object) {
			// Tooltip appears 6 px right and 5 px below the pointer after 200 ms and stays for
			// 5000 ms.
			return new Point(6, 5);
		}

		public int getToolTipDisplayDelayTime(Object object) {
			return 200;
		}

		public int getToolTipTimeDisplayed(Object object) {
			return 5000;
		}

		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		@Override
		public void update(ViewerCell cell) {
		}
	}

	/**
	 * Implementing ITableLabelProvider makes the viewer fetch text and images per column through
	 * these delegating methods.
	 */
	private class LabelProviderLinux extends ToolTipLabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return BundlesSection.this.getColumnImage(element, columnIndex);
		}

		public String getColumnText(Object element, int columnIndex) {
			return BundlesSection.this.getColumnText(element, columnIndex);
		}

		@Override
		public void dispose() {
			// Also disposes the shared default label provider when the viewer releases this one.
			labelProvider.dispose();
			super.dispose();
		}
	}

	private class LabelProviderWin extends ToolTipLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return BundlesSection.this.getColumnImage(element, columnIndex);
		}

		public String getColumnText(Object element, int columnIndex) {
			return BundlesSection.this.getColumnText(element, columnIndex);
		}

		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			int columnIndex = cell.getColumnIndex();
			// Rebuilds text, styling and image per cell because this class paints through update
			// rather than the table label provider interface.
			String text = getColumnText(element, columnIndex);

			if (columnIndex == 0) {
				// Text before the first space keeps the default colours and the rest is drawn dark
				// gray; for a name like "org.foo 1.0.0" only "1.0.0" is grayed. Names starting
				// with a space or having none are left unstyled.
				int pos = text.indexOf(' ');
				if (pos > 0) {
					String name = text.substring(0, pos);

					List styles = new ArrayList();

					TextStyle style = new TextStyle();
					// A new TextStyle has null colours, so this range uses the tree's normal
					// foreground and background.
					styles.add(new StyleRange(0, name.length(), style.foreground, style.background));
					styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1,
							Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));

					cell.setStyleRanges((StyleRange[]) styles.toArray(new StyleRange[styles.size()]));
				}
			}
			cell.setText(text);
			cell.setImage(getColumnImage(element, columnIndex));
		}

		@Override
		public void dispose() {
			// Disposes the shared default label provider together with this one.
			labelProvider.dispose();
			super.dispose();
		}
	}

}
