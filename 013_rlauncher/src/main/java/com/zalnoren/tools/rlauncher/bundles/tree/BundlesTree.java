/*
 * Builds a two-column panel with a filterable checkbox tree of bundle groups and their bundles, a
 * column of buttons beside it, and an include-optional check box below. BundlesTreeModel supplies
 * the tree content, and the model object itself becomes the viewer input on the first
 * selectBundles call. Check-state changes and button clicks all arrive at this object, which
 * recomputes the checked or grayed state of groups and refreshes the counter label. It then
 * notifies registered IBundleTreeChangeListeners. A ViewerFilter hides unchecked elements while
 * the show-only-selected box is ticked.
 */
package com.zalnoren.tools.rlauncher.bundles.tree;

import com.zalnoren.tools.common.ui.FilteredCheckboxTree;
import com.zalnoren.tools.common.ui.UIUtils;
import com.zalnoren.tools.common.ui.dialogs.AddRequiredBundlesDialog;
import com.zalnoren.tools.rlauncher.NLSMessages;
import com.zalnoren.tools.rlauncher.configuration.BundlesLabelProvider;
import com.zalnoren.tools.rlauncher.configuration.IBundle;
import com.zalnoren.tools.rlauncher.configuration.IBundleGroup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.PatternFilter;

public final class BundlesTree implements SelectionListener, ICheckStateListener {
	
	/**
	 * Also serves as the viewer's content provider and, once selectBundles has run, as its input.
	 */
	private final BundlesTreeModel model;
	
	private FilteredCheckboxTree bundlesTree;
	
    private CheckboxTreeViewer bundlesTreeViewer;
	
	private Button selectAll;
	
	private Button deselectAll;
	
	private Button addRequiredBundles;
	
	private Button includeOptionalDependencies;
	
	private Button showOnlySelected;
	
	private Label lblCounter;
	
	/**
	 * ListenerList compares by equality by default, so adding the same listener twice keeps a
	 * single entry.
	 */
	private final ListenerList listenerList = new ListenerList();

	/**
	 * Widgets must be built in this order. The button section reads the tree's location offset, so
	 * the tree must exist first, and each section fills the next free cell of the parent's
	 * two-column grid.
	 */
	public BundlesTree(final Composite parent) {
		this.model = new BundlesTreeModel();
		
		parent.setLayout(new GridLayout(2, false));
        createSeparator(parent, 2);
        
        createBundlesTreeSection(parent);
        // Using the offset as the button column's top margin lines the buttons up with the tree
        // rather than with the filter text field above it.
        createButtonsSection(parent, bundlesTree.getTreeLocationOffset());
        createOptionsSection(parent);
        
        createSeparator(parent, 2);		
	}
	
	private void createBundlesTreeSection(final Composite parent) {
        Composite container;
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout());
        GridData layoutData = new GridData(GridData.FILL_BOTH);
        container.setLayoutData(layoutData);

        PatternFilter patternFilter = new PatternFilter();
        // With a leading wildcard, typed text matches anywhere in a label, not just at its start.
        patternFilter.setIncludeLeadingWildcard(true);
        bundlesTree = new FilteredCheckboxTree(container,
                SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL,
                patternFilter);

        bundlesTreeViewer = (CheckboxTreeViewer) bundlesTree.getViewer();
        Tree tree = bundlesTreeViewer.getTree();
        tree.setLayoutData(new GridData(GridData.FILL_BOTH));
        tree.setFont(parent.getFont());

        bundlesTreeViewer.setLabelProvider(new BundlesLabelProvider());
        // Hash lookup maps elements to tree items by equals and hashCode, so bundle and group
        // objects need consistent implementations of both.
        bundlesTreeViewer.setUseHashlookup(true);
        bundlesTreeViewer.setContentProvider(model);
        ((FilteredCheckboxTree.FilterableCheckboxTreeViewer) bundlesTreeViewer)
                .addPreRefreshNotifier(new FilteredCheckboxTree.PreRefreshNotifier()
        {
            // Remembers whether the text filter was active at the previous refresh, so work is
            // done only when that state flips.
            boolean previousFilter = false;

            public void preRefresh(FilteredCheckboxTree.FilterableCheckboxTreeViewer viewer, boolean filtered)
            {
                refreshTreeView(bundlesTreeViewer);
                // While a text filter is active, adding required bundles is disabled. Group check
                // states are recomputed whenever filtering turns on or off.
                if (previousFilter != filtered)
                {
                    addRequiredBundles.setEnabled(!filtered);
                    updateGroupsState();
                }
                this.previousFilter = filtered;
            }
        });
        bundlesTreeViewer.addCheckStateListener(new ICheckStateListener() {
			
			// Registered before this object's own listener. Checking an element that is a
			// top-level item (a group) clears the show-only-selected box and refreshes, so the
			// whole group's bundles become visible again.
			public void checkStateChanged(CheckStateChangedEvent event) {
				boolean checked = event.getChecked();
				if (checked) {
					TreeItem[] items = bundlesTreeViewer.getTree().getItems();
					for (int i = 0; i < items.length; i++) {
						// Compares by identity against the data of top-level items only. Checked
						// bundles, which sit one level down, never match.
						if (event.getElement() == items[i].getData()) {
				
							showOnlySelected.setSelection(false);
							handleFilterButton();
							return;
						}
					}
				}
				
			}
		});
        bundlesTreeViewer.addCheckStateListener(this);
        // Level 2 expands every group to show its bundles when the input is set.
        bundlesTreeViewer.setAutoExpandLevel(2);
        // The filter reads the show-only-selected box on every refresh, so callers must refresh
        // after changing that box.
        bundlesTreeViewer.addFilter(new Filter());

        bundlesTree.getFilterControl().setFont(parent.getFont());
    }
	
	private void createButtonsSection(final Composite parent, final int vOffset) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setFont(parent.getFont());
        container.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        GridLayout layout = new GridLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginTop = vOffset;
        
        container.setLayout(layout);
        
        // Button 1 - select all
        GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
        selectAll = createButton(container, data,
        		NLSMessages.BundlesTree_Select_All, SWT.NONE);
        
        // Button 2 - deselect all
        data = new GridData(SWT.FILL, SWT.TOP, true, false);
        deselectAll = createButton(container, data,
        		NLSMessages.BundlesTree_Deselect_All, SWT.NONE);
        
        // Button 3 - add required bundles
        data = new GridData(SWT.FILL, SWT.TOP, true, false);
        addRequiredBundles = createButton(container, data,
        		NLSMessages.BundlesTree_Add_Required_bundles, SWT.NONE);

        // Button 4 - show only selected elements
        data = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_END);
        // FILL_BOTH with end alignment lets this cell take the spare height and pushes the check
        // box and the counter below it to the bottom of the column.
        showOnlySelected = createButton(container, data,
        		NLSMessages.BundlesTree_Only_Show_Selected, SWT.CHECK);
        
        // Counter
        lblCounter = new Label(container, SWT.NONE);
        lblCounter.setFont(container.getFont());
        data = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_END);
        lblCounter.setLayoutData(data);
    }
	
	private void createOptionsSection(final Composite parent) {
        Composite container;
        container = new Composite(parent, SWT.NONE);
        container.setFont(parent.getFont());

        GridData containerData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        containerData.horizontalSpan = 2;
        containerData.verticalSpan = 1;
        container.setLayoutData(containerData);

        container.setLayout(new GridLayout(1, false));

        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        includeOptionalDependencies = createButton(container, data,
        		NLSMessages.BundlesTree_Include_Optional_Depends, SWT.CHECK);
        
    }
	
	/**
	 * The separator fills the full width of both grid columns.
	 */
	private static void createSeparator(final Composite parent, final int hspan) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        Label label = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
        label.setLayoutData(gd);
	}
	
	/**
	 * Keeps group state consistent with its bundles. A group with 5 bundles and 2 checked becomes
	 * gray-checked, one with 5 checked becomes checked and not gray, and one with none becomes
	 * unchecked.
	 */
	public void checkStateChanged(CheckStateChangedEvent event) {
        Object element = event.getElement();
        boolean checked = event.getChecked();
        if (element instanceof IBundle) {
        	IBundle bundle = (IBundle) element;
            //Set the group element's State
            IBundleGroup group = BundlesTreeModel.getGroup(bundle);
            int allBundlesCount = model.getBundlesCount(group);
            int selectedBundlesCount = ((FilteredCheckboxTree.FilterableCheckboxTreeViewer) bundlesTreeViewer)
                    .getCheckedChildren(group).length;
            if (selectedBundlesCount == 0) {
                bundlesTreeViewer.setGrayChecked(group, false);
            } else if (selectedBundlesCount == allBundlesCount) {
                bundlesTreeViewer.setGrayed(group, false);
                bundlesTreeViewer.setChecked(group, true);
            } else {
                bundlesTreeViewer.setGrayChecked(group, true);
            }
        } else if (element instanceof IBundleGroup) {
        	// handles grays state inside of the method
        	bundlesTreeViewer.setSubtreeChecked(element, checked);
        	// setSubtreeChecked leaves the group's own gray flag unchanged, so it is cleared here
        	// to show a plain checked or unchecked group.
        	bundlesTreeViewer.setGrayed(element, false); 
        }
        // Runs after every check change. It refreshes the counter and also notifies the change
        // listeners.
        updateCounter();
    }
	
	 // --------------------- SelectionListener ---------------------
	
	public void widgetSelected(SelectionEvent e) {
		// Every button created through createButton routes here, and the event source picks the
		// action.
		Object source = e.getSource();
		if (source == selectAll || source == deselectAll) {
			filterAffectingControl(e);
		} else if (source == addRequiredBundles) {
			addRequiredBundles();
		} else if (source == showOnlySelected) {
			// The box changed, so the viewer is refreshed and the filter is applied again before
			// listeners hear of the change.
			handleFilterButton();
			fireBundleTreeChangeEvent();
		} else if (source == includeOptionalDependencies) {
			fireBundleTreeChangeEvent();
		}
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {
		// nothing to do
	}
		
	// --------------------- End SelectionListener ---------------------
	
	 /**
     * Adds the listener to the collection of listeners who will be notified when the current bundle selection has been changed
     * or the "include optional" flag has been changed.
     * 
     * @param listener the listener which should be notified
     */
    public void addBundleTreeChangeListener(final IBundleTreeChangeListener listener) {
        // Listeners are told of each checked-bundle change (through updateCounter) and of each
        // toggle of either check box.
        listenerList.add(listener);
    }
    
    /**
     * Removes the listener from the collection of listeners who will be notified when the current bundle selection has been
     * changed or the "include optional" flag has been changed.
     * 
     * @param listener the listener which should be removed
     */
    public void removeBundleTreeChangeListener(final IBundleTreeChangeListener listener) {
        listenerList.remove(listener);
    }
	
	public boolean getShowOnlySelected() {
        return showOnlySelected.getSelection();
    }
    
    public boolean getIncludeOptional() {
        return includeOptionalDependencies.getSelection();
    }
    
    /**
     * Sets the state of the <i>Include Optionals</i> special button.
     * 
     * @param include the value of the button to be set
     */
    public void setIncludeOptional(final boolean include) {
        includeOptionalDependencies.setSelection(include);
    }
	
	/**
	 * A null array is treated as empty, which unchecks everything.
	 */
	public void selectBundles(IBundle[] bundles, boolean showSelected) {
		if (bundles == null) {
			bundles = new IBundle[0];
		}
		
		// The input is set lazily. getChildren treats the model itself as the root and returns its
		// groups.
		if (bundlesTreeViewer.getInput() == null) {
			bundlesTreeViewer.setInput(model);
		}
		
		// reset the current filter
		bundlesTree.resetFilter();
		
		// setCheckedElements checks the given elements, unchecks all others, and does not notify
		// check-state listeners. That is why group states and the counter are updated explicitly
		// afterwards.
		bundlesTreeViewer.setCheckedElements(bundles);
        updateGroupsState();
        showOnlySelected.setSelection(showSelected);
        bundlesTreeViewer.refresh();
        IBundleGroup[] groups = model.getBundleGroups();
        for (int i = 0; i < groups.length; i++) {
            // Scrolls to the first group, in sorted order, that has at least one checked bundle.
            // The break stops the search after that group.
            int selectedBundlesCount = ((FilteredCheckboxTree.FilterableCheckboxTreeViewer) bundlesTreeViewer)
                    .getCheckedChildren(groups[i]).length;
            if (selectedBundlesCount > 0) {
                bundlesTreeViewer.reveal(groups[i]);
                break;
            }
        }
    }
	
	public IBundle[] getSelectedBundles() {
		// Checked groups are also among the checked elements, so only IBundle entries are kept.
		Object[] selected = bundlesTreeViewer.getCheckedElements();
        List<IBundle> result = new ArrayList<IBundle>(selected.length);
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] instanceof IBundle) {
                result.add((IBundle) selected[i]);
            }
        }
        return result.toArray(new IBundle[result.size()]);
    }
	
	public BundlesTreeModel getModel() {
		return model;
	}
	
	/**
	 * Clears gray marks and checks or unchecks every group's subtree. Select all and deselect all
	 * use this.
	 */
	private void toggleGroups(final boolean select) {
        IBundleGroup[] groups = model.getBundleGroups();
        for (int i = 0; i < groups.length; i++) {
            bundlesTreeViewer.setGrayed(groups[i], false);
            bundlesTreeViewer.setSubtreeChecked(groups[i], select);
        }
        updateCounter();
    }
	
	/**
	 * Applies the same rule as checkStateChanged to every group at once: no checked children means
	 * unchecked, all checked means checked, and anything in between means gray-checked.
	 */
	private void updateGroupsState() {
		IBundleGroup[] groups = model.getBundleGroups();
		for (int i = 0; i < groups.length; i++) {
			int allBundlesCount = model.getBundlesCount(groups[i]);
			int selectedBundlesCount = ((FilteredCheckboxTree.FilterableCheckboxTreeViewer) bundlesTreeViewer)
					.getCheckedChildren(groups[i]).length;
			if (selectedBundlesCount == 0) {
				bundlesTreeViewer.setGrayChecked(groups[i], false);
			} else if (selectedBundlesCount == allBundlesCount) {
				bundlesTreeViewer.setGrayed(groups[i], false);
				bundlesTreeViewer.setChecked(groups[i], true);
			} else {
				bundlesTreeViewer.setGrayChecked(groups[i], true);
			}
		}
		updateCounter();
	}

	/**
	 * Called before every viewer refresh. When the tree has items, the first top-level item
	 * becomes the selection.
	 */
	private static void refreshTreeView(final CheckboxTreeViewer treeView) {
        if (treeView.getTree().getItemCount() > 0) {
            treeView.getTree().setSelection(treeView.getTree().getItem(0));
        } else {
            treeView.setSelection(new StructuredSelection(StructuredSelection.EMPTY));
        }
    }

	/**
	 * Asks the model for the union of required bundles across all providers and lets the user pick
	 * among them.
	 */
	private void addRequiredBundles() {
		// currently checked bundles
		IBundle[] selectedBundles = getSelectedBundles();
		
		// get required bundles
		IBundle[] required = model.getRequiredBundles(selectedBundles, includeOptionalDependencies.getSelection());
		// When nothing is required, the user gets an information message and the checked set stays
		// as it is.
		if (required.length == 0) {
			MessageDialog.openInformation(getShell(), NLSMessages.BundlesTree_Req_Bundles_Info,
					NLSMessages.BundlesTree_No_Required_Bundles_Found);
			return;
		}
		
		// show required bundles dialog
		AddRequiredBundlesDialog dialog = new AddRequiredBundlesDialog(getShell(), required,
				"com.zalnoren.tools.builder.add_req_bundles_dialog"); //$NON-NLS-1$
		dialog.setLabelProvider(new BundlesLabelProvider());
		// The checked set changes only on OK with at least one bundle picked.
		int res = dialog.open();
		if (res == IDialogConstants.OK_ID) {
			Object[] dlgSelected = dialog.getSelected();
			
			if (dlgSelected.length > 0) {
				// mark all selected as checked and update all parents
				Object[] allChecked = new Object[selectedBundles.length + dlgSelected.length];
				System.arraycopy(selectedBundles, 0, allChecked, 0, selectedBundles.length);
				System.arraycopy(dlgSelected, 0, allChecked, selectedBundles.length, dlgSelected.length);
				bundlesTreeViewer.setCheckedElements(allChecked);
				updateGroupsState();
				bundlesTreeViewer.refresh();
			}
		}
	}

	/**
	 * Refreshing reruns the filter, and expanding all keeps the bundles that pass it visible.
	 */
	private void handleFilterButton() {
		bundlesTreeViewer.refresh();
        bundlesTreeViewer.expandAll();
	}
	
	/**
	 * Counts only bundles, not checked groups. The total is the number of distinct bundle keys in
	 * the model, with system bundles excluded.
	 */
	private void updateCounter() {
		if (model == null) {
			return;
		}
		
		int totalSelected = 0;
		int total = model.getBundlesCount();
		Object[] checkedElements = ((FilteredCheckboxTree.FilterableCheckboxTreeViewer) bundlesTreeViewer)
				.getCheckedElements();
		for (int i = 0; i < checkedElements.length; i++) {
			if (checkedElements[i] instanceof IBundle) {
				totalSelected++;
			}
		}
		
		lblCounter.setText(NLS.bind(NLSMessages.BundlesTree_Counter_Msg, new Integer(
        		totalSelected), new Integer(total)));
        
        // Every caller that changes the checked state reaches this point, so listeners get exactly
        // one notification per update.
        fireBundleTreeChangeEvent();
	}
	
private Shell getShell() {
		
		try {
			// Uses the tree's shell while the tree is alive. An SWTException, or a disposed tree,
			// falls through to the active workbench shell.
			Control c = bundlesTreeViewer.getTree();
			if (!c.isDisposed()) {
				return c.getShell();
			}
		} catch (SWTException e) {
			// do nothing
		}
		
		// fallback
		return UIUtils.getActiveWorkbenchShell();
	}

	/**
	 * Select all and deselect all run with the show-only-selected filter lifted, and the filter is
	 * put back afterwards.
	 */
	private void filterAffectingControl(final SelectionEvent e) {
		boolean resetFilterButton = false;
		
		Object source = e.getSource();
		
		// force deselect filter button
		if (showOnlySelected.getSelection()) {
			// While the filter is on, unchecked bundles have no tree items. setSubtreeChecked
			// works on tree items, so it could not reach those bundles until the filter is lifted.
			showOnlySelected.setSelection(false);
			handleFilterButton();
			resetFilterButton = true;
		}
		
		// Selection only ever reaches here from select all or deselect all, so one of these two
		// branches always runs.
		if (source == selectAll) {
			toggleGroups(true);
		} else if (source == deselectAll) {
			toggleGroups(false);
		}
		
		// restore filter button
		if (resetFilterButton) {
			resetFilterButton = false;
			// setSelection does not send an SWT selection event, so the filter is reapplied by
			// hand here.
			showOnlySelected.setSelection(true);
			handleFilterButton();
		}
		
	}
	
	/**
	 * Every button made here reports to this object's widgetSelected.
	 */
	private Button createButton(Composite composite, GridData gd, String text, int style) {
        Button button = new Button(composite, style);
        button.setText(text);
        button.setLayoutData(gd);

        Dialog.applyDialogFont(button);
        button.addSelectionListener(this);
        // Uses the dialog font whenever applyDialogFont left the button with the default font.
        if (button.getFont().equals(JFaceResources.getDefaultFont())) {
            button.setFont(JFaceResources.getDialogFont());
        }

        UIUtils.setButtonWidthHint(button);

        return button;
    }
	
	private void fireBundleTreeChangeEvent() {
        // getListeners returns an array, so listeners may add or remove themselves during
        // notification without disturbing this loop.
        Object[] listeners = listenerList.getListeners();
        for (Object listener : listeners) {
            IBundleTreeChangeListener dialogPropertyChangeListener = (IBundleTreeChangeListener) listener;
            dialogPropertyChangeListener.bundleTreeChanged();
        }
    }
	
	/**
	 * Applies to groups and bundles alike. With the box ticked, an unchecked group and all of its
	 * bundles are hidden, while gray-checked groups count as checked and stay visible.
	 */
	private final class Filter extends ViewerFilter {

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			
			if (showOnlySelected.getSelection()) {
				return bundlesTreeViewer.getChecked(element);
			} 
			
			return true;
		}
		
	}
	
}
