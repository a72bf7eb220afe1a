package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

/**
 * A filterable popup outline of the manifest. It listens to its own shell's disposal and drops its
 * widget references at that point.
 */
final class ManQuickOutline extends PopupDialog implements IInformationControl, IInformationControlExtension, IInformationControlExtension2, DisposeListener  {

	private final ISubsystemManifest manifest;
	private FilteredTree tree;
	private Text filterText;
	private TreeViewer treeViewer;
	private Point sizeConstraints;

    /**
     * Creates a new <code>QuickOutline</code>.
     * 
     * @param parent Parent control
     * @param manifest The input
     * @param shellStyle The shell style
     */
    public ManQuickOutline(Shell parent, ISubsystemManifest manifest, int shellStyle) {
        // The flags take focus on open, persist size and location, and show the dialog menu and
        // persist actions; title and info text start as null.
        super(parent, shellStyle, true, true, true, true, true, null, null);
        this.manifest = manifest;
        // set info text
        setInfoText(NLSMessages.ManQuickOutline_infoTextPressEscToExit);
        // Building the shell now means getShell() is non-null for the size, location and listener
        // calls made before open().
        create();
    }

    /* (non-Javadoc)
     * Method declared in PopupDialog
     */
    protected Control createDialogArea (Composite parent) {
        createTreeViewer(parent);
        addDisposeListener(this);
        return tree;
    }

    /* (non-Javadoc)
     * Method declared in PopupDialog
     */
    protected Control createTitleControl(Composite parent) {
        createFilterText(parent);
        return filterText;
    }

	/* (non-Javadoc)
	 * Method declared in DisposeListener
	 */
	public void widgetDisposed(DisposeEvent e) {
        // After this, hasContents() reports false.
        treeViewer = null;
        filterText = null;
	}

    /* (non-Javadoc)
     * Method declared in IInformationControlExtension2
     */
    public void setInput(Object input) {
    }

    /* (non-Javadoc)
     * Method declared in IInformationControlExtension
     */
    public boolean hasContents() {
        if(treeViewer != null && treeViewer.getInput() != null)
        	return true;
        return false;
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setInformation(String information) {
        // not used
    }
    
    /**
     * Stores the size constraints controlling the size hint of this control.
     * 
     * @param maxWidth the maximal width in pixels
     * @param maxHeight the maximal height in pixels
     */
    public void setSizeConstraints(int maxWidth, int maxHeight) {
        sizeConstraints = new Point(maxWidth, maxHeight);
    }

     /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public Point computeSizeHint() {
        // getSizeConstraints hands out a copy, so callers cannot change the stored constraints.
        Point constrains = getSizeConstraints();
        if (constrains == null)
            // Compute preferred size
            return getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        else
            return getShell().computeSize(constrains.x, constrains.y, true);
    }
    
    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setVisible(boolean visible) {
        if (visible)
            open();
        else {
            // The shell is only hidden, not closed, so its bounds are saved here to be restored on
            // the next open.
            saveDialogBounds(getShell());
            getShell().setVisible(false);
        }
    }
    
    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setSize(int width, int height) {
        getShell().setSize(width, height);
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setLocation(Point location) {
        /*
         * A persisted location is managed by PopupDialog, so the location
         * is only applied here when it is not persisted.
         */
        if (!getPersistLocation() || getDialogSettings() == null)
        {
            getShell().setLocation(location);
        }
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void dispose() {
        // The dispose listener is detached first so closing from here does not call
        // widgetDisposed.
        removeDisposeListener(this);
    	close();
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void addDisposeListener(DisposeListener listener) {
    	getShell().addDisposeListener(listener);
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void removeDisposeListener(DisposeListener listener) {
    	getShell().removeDisposeListener(listener);
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void addFocusListener(FocusListener listener) {
    	getShell().addFocusListener(listener);
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void removeFocusListener(FocusListener listener) {
    	getShell().removeFocusListener(listener);
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setForegroundColor(Color foreground) {
    	applyForegroundColor(foreground, getContents());
     }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setBackgroundColor(Color background) {
    	applyBackgroundColor(background, getContents());
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public boolean isFocusControl() {
        if( !(treeViewer.getControl().isFocusControl() || filterText.isFocusControl()) )
        	return false;
        
        return true;
    }

    /* (non-Javadoc)
     * Method declared in IInformationControl
     */
    public void setFocus() {
    	// The shell is given focus first, then keyboard input goes to the filter field.
    	getShell().forceFocus();
        filterText.setFocus();
    }

	/* (non-Javadoc)
	 * Method declared on PopupDialog
	 */
	protected IDialogSettings getDialogSettings(){
		return Activator.getDefault().getDialogSettings();
	}

	/**
	 * Returns the stored size constraints.
	 * 
	 * @return the size constraints
	 */
	private final Point getSizeConstraints(){
    	// Returns null until setSizeConstraints has been called.
    	return sizeConstraints != null ? Geometry.copy(sizeConstraints) : null;
	}

	private void createTreeViewer(Composite parent){
		PatternFilter patternFilter = new PatternFilter();
		// Typed text matches anywhere in a label, for example "Content" matches
		// "Subsystem-Content".
		patternFilter.setIncludeLeadingWildcard(true);
		this.tree = new QuickOutlineTree(parent, 268501764, patternFilter);
		// create the viewer
		this.treeViewer = this.tree.getViewer();
		treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		treeViewer.setUseHashlookup(true);
		// configure outline viewer
		OutlineContentProvider contentProvider = new OutlineContentProvider();
		treeViewer.setContentProvider(contentProvider);
		treeViewer.setLabelProvider(new OutlineLabelProvider(contentProvider));
		// set input
		treeViewer.setInput(this.manifest);
	
		final Tree tree = treeViewer.getTree();
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Both keys close the popup through dispose(), which also detaches the dispose
				// listener.
				if(e.character == 0x1b || e.character == 13) // ESC, Enter
					dispose();
				else if(e.keyCode == SWT.ARROW_UP)	
					tree.setFocus();
			}
		});
		
		tree.addSelectionListener(new SelectionAdapter() {
			// Double-click or Enter on an item only closes the popup.
			public void widgetDefaultSelected(SelectionEvent e) {
				dispose();
			}
		});
	}

	private void createFilterText(Composite parent){
		this.filterText = new Text(parent, SWT.SINGLE);
		
		// The GC is used only to read font metrics and is disposed at once; the field's height is
		// one text line.
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		FontMetrics fontMetrics = gc.getFontMetrics();
		gc.dispose();
	
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = Dialog.convertHeightInCharsToPixels(fontMetrics, 1);
		data.horizontalAlignment = GridData.FILL;
		data.verticalAlignment = GridData.CENTER;
		this.filterText.setLayoutData(data);
	}
	
	private class QuickOutlineTree extends FilteredTree{

		public QuickOutlineTree(Composite parent, int treeStyle, org.eclipse.ui.dialogs.PatternFilter filter) {
			super(parent, treeStyle, filter, true);
		}
		/* (non-Javadoc)
		 * @see org.eclipse.ui.dialogs.FilteredTree#createFilterControls(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected Composite createFilterControls(Composite parent) {
	        // This resolves to FilteredTree.createFilterText, which takes the title-bar Text
	        // through doCreateFilterText. It depends on createTitleControl having run first, which
	        // PopupDialog does before createDialogArea.
	        createFilterText(parent);
	        
	        // this part hides the tool bar
	        if(this.filterToolBar != null){
	            this.filterToolBar.update(false);
	            this.filterToolBar.getControl().setVisible(false);
	        }
	        return parent;
		}
		/* (non-Javadoc)
		 * @see org.eclipse.ui.dialogs.FilteredTree#doCreateFilterText(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected Text doCreateFilterText(Composite parent) {
			return ManQuickOutline.this.filterText;
		}
	}
}
