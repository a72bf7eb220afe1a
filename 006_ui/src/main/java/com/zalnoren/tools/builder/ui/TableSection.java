package com.zalnoren.tools.builder.ui;

import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.common.ui.UIUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.pde.internal.ui.editor.FormLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;

/**
 * A base class for creating sections that needs to provide a simple table for
 * managing a list of elements of specific type.
 * 
 */
public abstract class TableSection extends SectionPart 
                                   implements SelectionListener, ITreeContentProvider{
  /* an empty table */
  protected static final Object[] EMPTY_TABLE = new Object[0];

  // Indexes in the buttons array
  protected static final int BTN_ADD = 0;
  protected static final int BTN_EDIT = 1;
  protected static final int BTN_REMOVE = 2;
  
  /**
   * The section form page the control is added to.
   */
  protected final FormPage page;

  /**
   * A viewer to present the control UI.
   */
  protected TreeViewer treeViewer;
  protected Tree tree;

  /**
   * Buttons handling add, edit, remove operations.
   */
  protected Button btnAdd, btnEdit, btnRemove;

  /**
   * A label presenting a list element count.
   */
  protected Label lblCount;
  
  /**
   * Manage the editable state.
   */
  protected boolean isEditable = true;

  protected Action addAction;

  protected Action removeAction;
 
  /**
   * Creates the section with the specified text, description and defined style.
   */  
  public TableSection(final FormPage page, final Composite parent, final String text,
                      final String description, final boolean[] btns, final int style) {
    // Subclass overrides such as initTable, createContentMenu and getTextToFilter run inside this
    // constructor, so they run before the subclass's own field initializers and constructor body.
    super(parent, page.getManagedForm().getToolkit(), style);
    this.page = page;
    
    Section section = getSection();
    section.setText(text);
    if (description != null) {
      section.setDescription(description);
    }
        
    // btns must hold at least three flags, indexed by BTN_ADD, BTN_EDIT and BTN_REMOVE; a false
    // flag leaves that button null.
    createClient(section, page.getManagedForm().getToolkit(), btns);
  }

  /**
   * Returns the array of currently selected entries - the indexes.
   */
  public int[] getSelectionIndices() {
    /* add the selected indices */
    final TreeItem[] selection = tree.getSelection();
    final int[] selected = new int[selection.length];
    for (int i = 0; i < selection.length; i++) {
      // Every element is a root item because hasChildren is false, so indexOf gives the row
      // position among all rows.
      selected[i] = tree.indexOf(selection[i]);
    }
    
    return selected;
  }

  public void refresh() {
    final Control control = treeViewer.getControl();
    if (!control.isDisposed()) {
      treeViewer.refresh();
    }
  }
  
  /**
   * Delegates the event control to the subclass.
   * 
   * @param event The received SelectionEvent parameter object.
   */
  public void widgetSelected(final SelectionEvent event) {
    final Object source = event.getSource();
    
    if (source == btnAdd) {
      handleAdd();
      updateLabel();
    } else
    if (source == btnEdit) {
      handleEdit();
    } else
    if (source == btnRemove){
      // Removal changes both the row count and the selection, so the label and the buttons are
      // refreshed together.
      handleRemove();
      updateLabel();
      updateButtons();
    } else
    if (source == tree) {
      /* tree selection has changed, update button state */
      updateButtons();
    }
  }

  public void widgetDefaultSelected(final SelectionEvent event) {
  }

  /**
   * Only a real save reaches SectionPart.commit; other commits leave the part's state untouched.
   */
  public void commit(final boolean onSave) {
    if (onSave) {
      super.commit(onSave);
    }
  }

  /**
   * This one method serves as both IContentProvider.dispose and SectionPart.dispose.
   */
  public void dispose() {
  }
  

  public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
  }
  
  /**
   * Elements form a flat list: no element has a parent or children.
   */
  public Object getParent(final Object element) {
    return null;
  }
  
  public boolean hasChildren(final Object element) {
    return false;
  }

  /**
   * Sets a flag if the table will provide edit capabilities.
   * 
   * @param value <code>true</code> if the table will be editable,
   * <code>false</code> otherwise.
   */
  public void setEditable(final boolean value) {
    isEditable = value;
    updateButtons();
  }
  
  public boolean isEditable() {
    return isEditable;
  }
  
  /**
   * Override this in your derived class to create and add to the menu extra actions,
   * that will be present in the tree context menu. 
   */
  protected void createContentMenu(){
  }
  
  protected void fillContextMenu(IMenuManager manager) {
    final ISelection selection = treeViewer.getSelection();

    addAction.setEnabled(isEditable);
    removeAction.setEnabled(isEditable);
    manager.add(addAction);
    // The menu is rebuilt on every show, so Remove appears only while something is selected.
    if (!selection.isEmpty()) {
      manager.add(removeAction);
    }
  }
  
  /*
   * Creates table columns with specified names.
   */
  protected void initColumns(final String[] names) {
    for (int i = 0; i < names.length; i++) {
      final TreeColumn col = new TreeColumn(tree, SWT.NONE); 
      col.setText(names[i]);
      // The first column is wide and the rest narrow, e.g. three names give widths 500, 100 and
      // 100.
      if(i == 0){
        col.setWidth(500);
      } else {
        col.setWidth(100);
      }
    }
    // The header stays hidden only for exactly one column.
    if(names.length != 1){
      tree.setHeaderVisible(true);  
    }
  }  
  
  /**
   * Override this to initialize the tree when is created.
   */
  protected void initialize() {
    updateButtons();
  }

  /**
   * Updates manageable buttons - add, edit, remove.
   */
  protected void updateButtons() {
    /* disable buttons when the table is not editable */
    if(!isEditable) {
      // Any button may be null when its flag was false at construction.
      if(btnAdd != null) {
        btnAdd.setEnabled(isEditable);
      }
      if(btnEdit != null) {
        btnEdit.setEnabled(isEditable);
      }
      if(btnRemove != null) {
        btnRemove.setEnabled(isEditable);
      }
    } else {
      /* get the indexes of the selected elements */
      final int[] selected = getSelectionIndices();
      
      /* add is always enabled */
      if(btnAdd != null) {
        btnAdd.setEnabled(true);
      }

      /* edit button enabled only when there is only one selection */
      if(btnEdit != null) {
        // Edit needs exactly one selected row, e.g. two selected rows disable it while Remove
        // stays enabled.
        btnEdit.setEnabled(selected.length == 1);
      }
      
      /* remove is enabled when there is any selection */
      if(btnRemove != null) {
        btnRemove.setEnabled(selected.length != 0);
      }
    }    
  }

  /*
   * Handling the add button click.
   */
  protected void handleAdd() {
  }

  /*
   * Handling the edit button click.
   */
  protected void handleEdit() {
  }
  
  /*
   * Handling the remove button click.
   */
  protected void handleRemove() {
  }
  
  /**
   * Method should be overridden to return formatted text that have to be filtered by its
   * content. 
   * @param element - the element for which the label (text) is returned.
   * @param columnIndex - the number of the table column in which the filtered
   * element resides.
   * @return - the text to filter on.
   */
  protected abstract String getTextToFilter(final Object element, final int columnIndex);
  
  /*
   * Initialize table with data.
   */
  protected abstract void initTable();
  
  /*
   * Creates the client area part in the control.
   */
  protected void createClient(final Section section, final FormToolkit toolkit, boolean[] btns) {
    Composite comp;
    
    // The layout data must match the parent's layout type, grid or table-wrap.
    if (section.getParent().getLayout() instanceof GridLayout) {
      section.setLayout(FormLayoutFactory.createClearGridLayout(false, 1));
      section.setLayoutData(new GridData(GridData.FILL_BOTH));
    } else {
      section.setLayout(FormLayoutFactory.createClearTableWrapLayout(false, 1));
      section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
    }
    
    comp = toolkit.createComposite(section);
    comp.setLayout(FormLayoutFactory.createSectionClientGridLayout(false, 2));
    section.setClient(comp);
    toolkit.paintBordersFor(comp);

    // The tree must exist before the buttons, because createButtons adds a paint listener to it
    // and initialize reads its selection.
    createTree(comp);
    createButtons(comp, toolkit, btns);
    
    initialize();
  }

  /*
   * Create the tree.
   */
  protected void createTree(final Composite comp) {
    PatternFilter patternFilter = new PatternFilter() {
      /*
       * (non-Javadoc)
       * @see org.eclipse.ui.dialogs.PatternFilter#isLeafMatch(org.eclipse.jface.viewers.Viewer, java.lang.Object)
       */
      protected boolean isLeafMatch(final Viewer viewer, final Object element) {
        Control viewerControl = viewer.getControl();
        if (viewerControl instanceof Tree) {
          // Only the first column's text is matched; a null text never matches.
          String text = getTextToFilter(element, 0);
          
          if (text == null) {
            return false;
          }
          
          if (wordMatches(text)) {
            return true;
          }
        }

        return false;
      }
    };
    // Lets the typed pattern match anywhere in the text, not just at its start.
    patternFilter.setIncludeLeadingWildcard(true);
    
    FilteredTree filteredTree = new FilteredTree(comp, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL |
                                                 SWT.H_SCROLL | SWT.BORDER | SWT.VIRTUAL, patternFilter, true);
    treeViewer = filteredTree.getViewer();
    tree = (Tree) treeViewer.getControl();
    
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = 100;
    tree.setLayoutData(gd);
    tree.setLinesVisible(true);
    // Delete removes the selection only while the table is editable.
    tree.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        super.keyPressed(e);
        if (isEditable && e.keyCode == SWT.DEL) {
          handleRemove();
        }
      }       
    });
    
    /* the viewer advanced properties */
    this.treeViewer.setUseHashlookup(true);
    // Subclasses supply getElements and getChildren for this provider.
    this.treeViewer.setContentProvider(this);
    // Direct tree selection reaches widgetSelected with the tree as source.
    this.tree.addSelectionListener(this);
    // Post-selection changes also refresh the buttons, so both selection paths keep them in step.
    this.treeViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent aEvent) {
        updateButtons();
      }    
    });
    
    // The actions are created before createContentMenu so overrides can use them.
    this.addAction = new Action(NLSMessages.TableSection_Add) {
      public void run() {
        handleAdd();
      }
    };
    
    this.removeAction = new Action(NLSMessages.TableSection_Remove) {
      public void run() {
        handleRemove();
      }
    };
    
    this.createContentMenu();
    
    MenuManager menum = new MenuManager();
    IMenuListener descriptionListener = new IMenuListener() {
      public void menuAboutToShow(IMenuManager mng) {
        fillContextMenu(mng);
      }
    };
    menum.addMenuListener(descriptionListener);
    // Clears the menu before each show so fillContextMenu starts from an empty menu.
    menum.setRemoveAllWhenShown(true);
    Menu menu = menum.createContextMenu(tree);
    tree.setMenu(menu);
    
    // Runs last, once the content provider, filter and listeners are in place.
    initTable();
  }

  /*
   * Creates the manageable buttons - add, edit and remove.
   */
  protected void createButtons(final Composite parent, final FormToolkit toolkit, boolean[] btns) {
    Composite btnComp = toolkit.createComposite(parent);
    btnComp.setLayout(createButtonsLayout());
    btnComp.setLayoutData(new GridData(GridData.FILL_VERTICAL));
    
    if(btns[BTN_ADD]) {
      btnAdd = createButton(btnComp, toolkit, NLSMessages.TableSection_Add);
    }    
    if(btns[BTN_EDIT]) {
      btnEdit = createButton(btnComp, toolkit, NLSMessages.TableSection_Edit);
    }
    if(btns[BTN_REMOVE]) {
      btnRemove = createButton(btnComp, toolkit, NLSMessages.TableSection_Remove);
    }
    // This inner composite grabs the spare height and aligns to the end, pushing the count label
    // below the buttons.
    Composite comp = toolkit.createComposite(btnComp);
    comp.setLayout(createButtonsLayout());
    comp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_END | GridData.GRAB_VERTICAL | GridData.FILL_HORIZONTAL));

    /* label to display the items count */
    lblCount = toolkit.createLabel(comp, ""); //$NON-NLS-1$
    lblCount.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
    lblCount.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    // Refreshing on every repaint keeps the count current even when rows change without the
    // buttons.
    tree.addPaintListener(new PaintListener() {
      /*
       * @see PaintListener#paintControl(PaintEvent)
       */
      public void paintControl(final PaintEvent event) {
        updateLabel();
      }
    });
  }

  protected Button createButton(final Composite parent, final FormToolkit toolkit, final String lbl) {
    Button button = toolkit.createButton(parent, lbl, SWT.PUSH);
    button.addSelectionListener(this);
    button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
    button.setFont(JFaceResources.getDialogFont());
    UIUtils.setButtonWidthHint(button);
    
    return button;
  }
  
  /*
   * Method must be called when tree data changes, in order its corresponding items
   * calculations to be updated.
   */
  protected void updateLabel() {
    if(lblCount != null && !lblCount.isDisposed()) {
      // Counts root rows, e.g. three rows bind "3" into TableSection_Counter.
      lblCount.setText(NLS.bind(NLSMessages.TableSection_Counter, Integer
                                                              .toString(tree.getItemCount())));
    }
  }

  /*
   * Creates layout for buttons. 
   */
  protected static GridLayout createButtonsLayout() {
    GridLayout layout = new GridLayout();
    // Zero margins keep the nested button composites from adding their own padding.
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    
    return layout;
  }
}
