package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.ModelHelper;
import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.images.UIResources;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.PlatformUtils;
import com.zalnoren.tools.common.ui.UIUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

final public class ExternalBundlesPanel implements ComponentSelectionPanel, SelectionListener {

  /**
   * The OK status carries the hint to select bundles, shown while nothing is wrong.
   */
  private static final IStatus OK_STATUS = Activator.newStatus(IStatus.OK, NLSMessages.ExternalBundlesPanel_Select_Bundles_ToAdd, null);

  private Tree bundlesTable;

  // Contains the presented bundles
  private TreeViewer tViewer;

  private Button btnBrowse;

  private Button btnRemove;

  // Single or multi selection
  private boolean isMultiSelection;

  private ImageDescriptionModel model;

  private DefaultLabelProvider labelProvider;

  private List<BundleModel> selected;

  private List<String> duplicatedBundlesNames;

  private Map<String, BundleModel> bundlesNamesMap;

  private Map<String, BundleModel> selectedBundlesNamesMap;

  private IRunnableContext context;

  private IStatusHandler handler;

  private IStatus status = OK_STATUS;

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel#
   * initialize(com.zalnoren.tools.builder.model.ImageDescriptionModel,
   * org.eclipse.jface.operation.IRunnableContext,
   * org.eclipse.debug.core.IStatusHandler)
   */
  @Override
  public void initialize(ImageDescriptionModel model, IRunnableContext context, IStatusHandler handler) {
    this.model = model;
    this.context = context;
    this.handler = handler;
    labelProvider = new DefaultLabelProvider();
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel#
   * createContents(org.eclipse.swt.widgets.Composite, boolean)
   */
  @Override
  public Control createContents(Composite parent, final boolean isMultiSelection) {
    this.isMultiSelection = isMultiSelection;

    // Creates main container
    // In the middle the bundles chosen from external location
    // On the right two buttons - Browse and Remove.
    int containerStyle = isMultiSelection ? SWT.NONE : SWT.SINGLE;

    Composite container = new Composite(parent, containerStyle);
    // -- Layout stuffs--
    container.setLayout(new GridLayout(3, false));
    container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    // Creates a table group with Container
    Group extBundelsGroup = new Group(container, SWT.SHADOW_ETCHED_OUT);
    extBundelsGroup.setText(NLSMessages.ExternalBundlesPanel_Bundles);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.minimumHeight = 100;
    gd.horizontalSpan = 3;
    extBundelsGroup.setLayoutData(gd);

    GridLayout layout = new GridLayout();
    layout.numColumns = 2;
    extBundelsGroup.setLayout(layout);

    PatternFilter patternFilter = new PatternFilter();
    // A leading wildcard lets the filter match text anywhere in a label, not only at its start.
    patternFilter.setIncludeLeadingWildcard(true);
    FilteredTree table = new FilteredTree(extBundelsGroup, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.VIRTUAL, patternFilter, true);
    tViewer = table.getViewer();

    bundlesTable = tViewer.getTree();
    bundlesTable.setHeaderVisible(true);
    bundlesTable.setLinesVisible(true);
    bundlesTable.setLayoutData(new GridData(GridData.FILL_BOTH));
    bundlesTable.addSelectionListener(this);

    ColumnViewerToolTipSupport.enableFor(tViewer);
    if (PlatformUtils.isWindows()) {
      // On Windows the cell-based provider draws the name and the gray remainder. Elsewhere a
      // plain table label provider is used.
      tViewer.setLabelProvider(new LabelProviderWin());
    } else {
      tViewer.setLabelProvider(new LabelProviderLinux());
    }

    TreeColumn tc1 = new TreeColumn(bundlesTable, SWT.LEFT);
    tc1.setWidth(190);
    tc1.setText(NLSMessages.ExternalBundlesPanel_Bundle_Column);
    TreeColumn tc2 = new TreeColumn(bundlesTable, SWT.LEFT);
    tc2.setWidth(200);
    tc2.setText(NLSMessages.ExternalBundlesPanel_Location_Column);

    // Creates buttons group
    Composite butComp = new Composite(extBundelsGroup, SWT.NONE);
    layout = new GridLayout();
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    butComp.setLayout(layout);
    gd = new GridData();
    gd.verticalAlignment = SWT.BEGINNING;
    butComp.setLayoutData(gd);

    btnBrowse = new Button(butComp, SWT.PUSH);
    btnBrowse.setText(NLSMessages.ExternalBundlesPanel_Browse);
    btnBrowse.addSelectionListener(this);
    btnBrowse.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    btnRemove = new Button(butComp, SWT.PUSH);
    btnRemove.setText(NLSMessages.ExternalBundlesPanel_Remove);
    btnRemove.addSelectionListener(this);
    btnRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    updateButton();

    tViewer.setContentProvider(new ITreeContentProvider() {

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
       */
      @Override
      public Object[] getChildren(Object parentElement) {
        // The input is a flat list. A list parent yields its elements and every other element has
        // no children.
        if (parentElement instanceof List<?>) {
          return getElements(parentElement);
        }

        return new Object[0];
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
       */
      @Override
      public boolean hasChildren(Object element) {
        return false;
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
       */
      @Override
      public Object getParent(Object element) {
        return null;
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
       */
      @Override
      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
       */
      @Override
      public Object[] getElements(Object inputElement) {
        if (inputElement instanceof List<?>) {
          List<BundleModel> bundles = (List<BundleModel>) inputElement;
          return bundles.toArray();
        }

        return new Object[0];
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.IContentProvider#dispose()
       */
      @Override
      public void dispose() {}
    });

    return container;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel#getComponentType()
   */
  @Override
  public String getComponentType() {
    return NLSMessages.ExternalBundlesPanel_Component_Type;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel#getSelected()
   */
  @Override
  public ComponentModel[] getSelected() {
    // The selection stays null until the first browse, and an empty array is returned until then.
    if (selected == null) {
      return new ComponentModel[0];
    }

    List<ComponentModel> result = new ArrayList<ComponentModel>();
    for (ComponentModel element : selected) {
      result.add(element);
    }

    return result.toArray(new ComponentModel[result.size()]);
  }

  @Override
  public IStatus getStatus() {
    return status;
  }

  /*
   * Invoked when the button "Browse" is pressed
   */
  private void doBrowse() {
    // The current status is reported before the dialog opens, so the handler shows it while the
    // user picks files.
    updateStatus();

    // The dialog allows several files only in multi-selection mode.
    int dialogStyle = SWT.OPEN | (isMultiSelection ? SWT.MULTI : SWT.NONE);

    FileDialog fd = new FileDialog(UIUtils.getActiveWorkbenchShell(), dialogStyle);
    // Set filter names
    fd.setFilterNames(new String[] { NLSMessages.ExternalBundlesPanel_External_Bundles_Jar });
    // Set filter extensions
    fd.setFilterExtensions(new String[] { "*.jar" }); //$NON-NLS-1$
    // Set dialog title
    fd.setText(NLSMessages.ExternalBundlesPanel_Open_File);

    // Open file dialog
    String result = fd.open();
    // A null result means the dialog was closed without choosing a file.
    if (result == null) {
      return;
    }

    IRunnableWithProgress job = new ProcessParseFileOperation(fd);
    try {
      // The parse runs forked and can be cancelled. A cancel surfaces as InterruptedException.
      context.run(true, true, job);
    } catch (InterruptedException e) {
      // The operation was canceled. Ignore it.
    } catch (InvocationTargetException e) {
      Activator.warning(NLSMessages.ExternalBundlesPanel_Parsing_File_Error, e);
    } finally {
      // The input is set even after a cancel or failure, so bundles added before the stop still
      // show in the tree.
      tViewer.setInput(selected);
    }

    updateStatus();
  }

  /*
   * When the Remove button is pressed, removes the selected bundles from the main list
   * and from the list of colliding bundles.
   */
  private void doRemove() {
    TreeItem[] bundlesSelected = bundlesTable.getSelection();

    if (bundlesSelected != null && bundlesSelected.length > 0) {
      for (int i = bundlesSelected.length - 1; i >= 0; i--) {
        ComponentModel comp = (ComponentModel) bundlesSelected[i].getData();
        selected.remove(comp);

        // The label text is the key in both name collections. It must come from the same provider
        // used when adding, or the entries will not be found.
        String text = labelProvider.getText(comp);

        if (duplicatedBundlesNames != null && duplicatedBundlesNames.contains(text)) {
          duplicatedBundlesNames.remove(text);
        }

        if (selectedBundlesNamesMap.containsKey(text)) {
          selectedBundlesNamesMap.remove(text);
        }
      }
    }

    tViewer.refresh();
    updateButton();
    updateDuplicateStatus();
    updateStatus();
  }

  /**
   * Enables or disables button "Remove", in whether selected bundles
   * or not
   */
  private void updateButton() {
    // In single selection Remove stays disabled. Browsing again replaces the one bundle.
    if (!isMultiSelection) {
      btnRemove.setEnabled(false);
    } else {
      TreeItem[] selected = bundlesTable.getSelection();
      btnRemove.setEnabled(selected != null && selected.length > 0);
    }
  }

  /**
   * Prepares to update the duplicated bundles status message.
   * @param name the name of the duplicated item
   */
  private void prepareDuplicatedBundlesStatus(String name) {
    if (duplicatedBundlesNames == null) {
      duplicatedBundlesNames = new ArrayList<String>();
    }

    if (!duplicatedBundlesNames.contains(name)) {
      duplicatedBundlesNames.add(name);
    }

    updateDuplicateStatus();
  }

  /**
   * Updates the duplicated bundle names status message.
   */
  private void updateDuplicateStatus() {
    // Resetting to OK here also drops any overlap warning set while parsing.
    if (duplicatedBundlesNames == null || duplicatedBundlesNames.size() == 0) {
      status = OK_STATUS;
    } else {
      int size = duplicatedBundlesNames.size();
      if (size == 1) {
        status = Activator.newStatus(IStatus.ERROR,
            NLS.bind(NLSMessages.ExternalBundlesPanel_Bundle_Already_Added, duplicatedBundlesNames.get(0)), null);
      } else {
        StringBuilder errMsg = new StringBuilder();
        errMsg.append(NLSMessages.ExternalBundlesPanel_Bundles);
        for (int i = 0; i < size; i++) {
          // Each name is quoted and followed by a space. Two names a and b give the prefix, then
          // "a" "b" , then the suffix.
          errMsg.append(NLS.bind("\"{0}\" ", duplicatedBundlesNames.get(i))); //$NON-NLS-1$
        }
        errMsg.append(NLSMessages.ExternalBundlesPanel_Already_Added);
        status = Activator.newStatus(IStatus.ERROR, errMsg.toString(), null);
      }
    }
  }

  /**
   * Reports the current status to the status handler.
   */
  private void updateStatus() {
    try {
      handler.handleStatus(status, this);
    } catch (CoreException e) {
      // We will ignore this, it's not very important
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
   */
  @Override
  public void widgetSelected(SelectionEvent e) {
    Object source = e.getSource();
    if (source instanceof Tree) {
      updateButton();
    } else if (source == btnBrowse) {
      doBrowse();
    } else if (source == btnRemove) {
      doRemove();
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
   */
  @Override
  public void widgetDefaultSelected(SelectionEvent e) {}

  /**
   * Retrieves the column text for specified element and column number.
   *
   * @param element the bundle element to get its column text
   * @param columnIndex the column number to get text for
   * @return the column text for specified element or empty string if there is no text
   */
  private String getColumnText(Object element, int columnIndex) {
    BundleModel model = (BundleModel) element;
    String result = ""; //$NON-NLS-1$

    switch (columnIndex) {
    case 0:
      result = labelProvider.getText(element);
      break;
    case 1:
      result = getLocationText(model);
      break;
    default:
      break;
    }
    // A null label becomes an empty string, so callers such as LabelProviderWin.update can call
    // indexOf without a null check.
    return result != null ? result : ""; //$NON-NLS-1$
  }

  /**
   * Retrieves the column image for specified element and column index. The
   * image for the first column falls back to a plugin image.
   *
   * @param element the element to get column image for
   * @param columnIndex the element's column number
   * @return image for column or null if no image found
   */
  private Image getColumnImage(Object element, int columnIndex) {
    if (columnIndex == 0) {
      Image image = labelProvider.getImage(element);

      if (image != null) {
        return image;
      }

      // This icon is used when the label provider gives no image for the first column.
      return UIResources.getImage("/icons/obj16/plugin_obj.gif"); //$NON-NLS-1$
    }
    return null;
  }

  /**
   * The workhorse for determining value for the second column. The value is
   * absolute file path.
   *
   * @param model the model element to process
   * @return second column text for specified element
   */
  private static String getLocationText(BundleModel model) {
    String location = model.getLocation();
    if (location == null) {
      return null;
    }

    try {
      // The file case
      if (location.startsWith("file:")) { //$NON-NLS-1$
        return new File(new URI(location)).getPath();
      }

      // Any other case
      File bundleFile = ModelHelper.getBundleFile(model);

      // When no file can be resolved, the raw location string is shown instead.
      if (bundleFile == null) {
        return location;
      }

      return bundleFile.getPath();
    } catch (URISyntaxException e) {
      return location;
    }
  }

  private class ProcessParseFileOperation implements IRunnableWithProgress {

    FileDialog fileDialog;

    public ProcessParseFileOperation(FileDialog fd) {
      fileDialog = fd;
    }

    public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      monitor.beginTask(NLSMessages.ExternalBundlesPanel_Processing_Parse, 100);
      String[] names = fileDialog.getFileNames();
      String path = fileDialog.getFilterPath();

      // Both collections are created together. doRemove relies on the name map being present
      // whenever the list has entries.
      if (selected == null) {
        selected = new ArrayList<BundleModel>();
        selectedBundlesNamesMap = new HashMap<String, BundleModel>();
      }

      List<BundleModel> bundles = model.getComponents(BundleModel.class);

      // The name index of the image's bundles is built only on the first run and reused
      // afterwards. It is kept even if that run is cancelled later, so later runs just report the
      // 40 units.
      if (bundlesNamesMap == null) {
        // The first 40 of the 100 work units are spread over the image's bundles, and a zero count
        // divides by 1 instead. With 160 bundles each step is 0.25, so one unit is reported every
        // fourth bundle.
        double workStep = 40.0f / (bundles.size() > 0 ? bundles.size() : 1);
        double worked = 0;
        bundlesNamesMap = new HashMap<String, BundleModel>();
        for (BundleModel bundle : bundles) {
          // Updates the monitor
          monitor.subTask(NLS.bind(NLSMessages.ExternalBundlesPanel_Parsing_Label, bundle.getLocation()));
          bundlesNamesMap.put(labelProvider.getText(bundle), bundle);
          // Available work - 40% for loop
          worked += workStep;
          int intWorked = (int) worked;
          // Work unit should be positive. In other case there will be IllegalArgumentException
          if (intWorked > 0) {
            monitor.worked(intWorked);
            // Decrements the work
            worked -= intWorked;
          }
        }
      } else {
        monitor.worked(40);
      }

      // Cancel is checked once after indexing, before any file is parsed.
      if (monitor.isCanceled()) {
        monitor.done();
        throw new InterruptedException();
      }

      // The remaining 60 units are spread over the chosen files. With 7 files each step is about
      // 8.57, so the first file reports 8 and carries about 0.57 into the next.
      double workStep = 60.0f / (names.length > 0 ? names.length : 1);
      double worked = 0;
      for (String name : names) {
        // On cancel, files already handled stay in the selected list. Only the rest of the loop is
        // skipped.
        if (monitor.isCanceled()) {
          monitor.done();
          throw new InterruptedException();
        }

        monitor.subTask(NLS.bind(NLSMessages.ExternalBundlesPanel_Creating_Bundle, name));

        // The location is a file: URI built from the dialog's folder and the file name.
        // getLocationText turns it back into a plain path.
        BundleModel bModel = ModelFactory.createExternalBundle(new File(path, name).toURI().toString());
        String text = labelProvider.getText(bModel);

        // In single selection this clears the name map and drops the old name's duplicate entry.
        // It runs before the checks below, so their entries and status are not cleared.
        if (!isMultiSelection) {
          prepareToReplace();
        }

        // This compares against the image's components with equals(), and the error is keyed by
        // label text. The same text must be used when removing, or the error would never clear.
        if (bundles.contains(bModel)) {
          prepareDuplicatedBundlesStatus(text);
        }

        // A warning is set only while no error is pending, so a duplicate error always wins over a
        // name overlap.
        if (!status.matches(IStatus.ERROR) && bundlesNamesMap.containsKey(text)) {
          // Warns that a bundle with the same name is already in the image
          status = Activator.newStatus(IStatus.WARNING,
              NLS.bind(NLSMessages.ExternalBundlesPanel_Bundle_Overlap, name, bundlesNamesMap.get(text).getSymbolicName()), null);
        }

        // Single selection
        if (!isMultiSelection) {
          // If the size is 1 - replaces its content
          if (selected.size() == 1) {
            // In single selection the list holds at most one bundle, which is replaced in place.
            selected.set(0, bModel);
          } else { // If the size is 0
            selected.add(bModel);
          }

          selectedBundlesNamesMap.put(text, bModel);
        } else {// Adds the bundle to the current model
          // If bundle not added yet
          if (!selectedBundlesNamesMap.containsKey(text)) {
            selected.add(bModel);
            selectedBundlesNamesMap.put(text, bModel);
          }
        }

        // Available work - 60% for loop
        worked += workStep;
        int intWorked = (int) worked;
        // Work unit should be positive. In other case there will be IllegalArgumentException
        if (intWorked > 0) {
          monitor.worked(intWorked);
          // Decrements the work
          worked -= intWorked;
        }
      }

      monitor.done();
    }

    /**
     * Prepares the internal structures to implement replace, since only single bundle selection is allowed.
     */
    private void prepareToReplace() {
      Iterator<String> iterator = selectedBundlesNamesMap.keySet().iterator();
      String oldName = iterator.hasNext() ? iterator.next() : null;

      // Replaces bundle
      selectedBundlesNamesMap.clear();
      // In single mode the name map holds at most one key, the old bundle's. Removing its
      // duplicate entry keeps the error limited to the new choice.
      if (duplicatedBundlesNames != null && oldName != null && duplicatedBundlesNames.contains(oldName)) {
        duplicatedBundlesNames.remove(oldName);
      }

      updateDuplicateStatus();
    }
  }

  private class LabelProviderLinux extends ToolTipLabelProvider implements ITableLabelProvider {
    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) {
      return ExternalBundlesPanel.this.getColumnImage(element, columnIndex);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int columnIndex) {
      return ExternalBundlesPanel.this.getColumnText(element, columnIndex);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.CellLabelProvider#dispose()
     */
    @Override
    public void dispose() {
      // This also disposes the label provider shared by the panel.
      labelProvider.dispose();
      super.dispose();
    }
  }

  private class LabelProviderWin extends ToolTipLabelProvider {

    public Image getColumnImage(Object element, int columnIndex) {
      return ExternalBundlesPanel.this.getColumnImage(element, columnIndex);
    }

    public String getColumnText(Object element, int columnIndex) {
      return ExternalBundlesPanel.this.getColumnText(element, columnIndex);
    }

    @Override
    public void update(ViewerCell cell) {
      Object element = cell.getElement();
      int columnIndex = cell.getColumnIndex();

      String text = getColumnText(element, columnIndex);

      if (columnIndex == 0) {
        // Only the text before the first space gets default colours and the rest is dark gray.
        // Text with no space, or one that starts with a space, is left unstyled. For "abc def" the
        // name is "abc" and the gray part starts at index 4.
        int pos = text.indexOf(' ');

        if (pos > 0) {
          String name = text.substring(0, pos);
          List<StyleRange> styles = new ArrayList<StyleRange>();
          // Default style for the name part, the rest is dark gray
          TextStyle style = new TextStyle();
          // A new TextStyle has null colours, so the name part keeps the tree's default colours.
          styles.add(new StyleRange(0, name.length(), style.foreground, style.background));
          styles.add(new StyleRange(name.length() + 1, text.length() - name.length() - 1, Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY), style.background));

          cell.setStyleRanges(styles.toArray(new StyleRange[styles.size()]));
        }
      }

      cell.setText(text);
      cell.setImage(getColumnImage(element, columnIndex));
    }

    @Override
    public void dispose() {
      // This also disposes the label provider shared by the panel.
      labelProvider.dispose();
      super.dispose();
    }
  }

  private class ToolTipLabelProvider extends CellLabelProvider implements ILabelProvider {

    public String getToolTipText(Object element) {
      if (element instanceof BundleModel) {
        BundleModel model = (BundleModel) element;
        String location = model.getLocation();
        if (location == null) {
          return null;
        }

        try {
          File bundleFile = ModelHelper.getBundleFile(model);
          if (bundleFile == null) {
            return null;
          }

          return bundleFile.getPath();
        } catch (URISyntaxException e) {
          Activator.warning(NLS.bind(NLSMessages.ExternalBundlesPanel_Invalid_Location, model, model.getLocation()), e);
          return null;
        }
      }
      return null;
    }

    public Point getToolTipShift(Object object) {
      // The tooltip is offset by 6 by 5 pixels, appears after 200 ms and stays for 5000 ms.
      return new Point(6, 5);
    }

    public int getToolTipDisplayDelayTime(Object object) {
      return 200;
    }

    public int getToolTipTimeDisplayed(Object object) {
      return 5000;
    }

    @Override
    public void update(ViewerCell cell) {}

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
     */
    @Override
    public Image getImage(Object element) {
      return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
     */
    @Override
    public String getText(Object element) {
      // The tooltip provider's text is the same as the first column's text.
      return ExternalBundlesPanel.this.getColumnText(element, 0);
    }
  }
}
