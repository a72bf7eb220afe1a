/*
 * A text-editor page for one of the subsystem's two manifests, kept in step with the parsed
 * manifest model in both directions. When the viewer configuration reports new document text, the
 * page reparses it into the manifest. When the model sets or removes a header, the page records
 * one pending text edit per header name in editOps, with offsets into the document as it is now.
 * flushModel applies all pending edits at once, and trims trailing blank lines, when the page
 * becomes active or is saved. Listeners are attached at the end of the constructor and detached in
 * dispose.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.IModelListener;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.IManifestChangeListener;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.ManPartitioner;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.ManProjectionViewer;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.ManViewerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.ForwardingDocumentProvider;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.IFormPage;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.osgi.framework.BundleException;

/**
 * This source page is used for editing of manifest files.
 */
final class ManifestSourcePage extends TextEditor implements IFormPage, IModelListener {
	/** Index of the editor page. */
	private int index;
	/** The page's unique identifier. */
	private final String id;
	/** The corresponding editor. */
	private SubsystemEditor editor;
	/** The page's top-level control. */
	private Control control;
	/** Parsed manifest. */
	private final ISubsystemManifest manifest;
	/** The manifest page's viewer configuration. */
	private final ManViewerConfiguration configuration;
	/** Inner document listener. */
	private final IManifestChangeListener listener;
	/** Map containing all pending operations. */
	private final Map<String, TextEdit> editOps = new HashMap<String, TextEdit>();
	
	/**
	 * Creates a new manifest source page with the given editor, id and color manager.
	 *
	 * @param aEditor 		The editor's instance.
	 * @param aId			The page's id.
	 * @param aMgr			Color manager.
	 */
	public ManifestSourcePage(SubsystemEditor aEditor, String aId, IColorManager aMgr) {
		id = aId;
		// Only the id "SUBSYSTEM.MF" selects the subsystem manifest; any other id binds the page
		// to the deployment manifest.
		if ("SUBSYSTEM.MF".equals(id)) { //$NON-NLS-1$
			manifest = aEditor.getModel().getManifest();
		} else {
			manifest = aEditor.getModel().getDeploymentManifest();
		}
		configuration = new ManViewerConfiguration(aMgr, manifest);
		listener = new IManifestChangeListener() {
			public void manifestChanged(IDocument aNewText) {
				byte[] doc = null;
				try {
					// The document text is encoded as UTF-8 bytes and reloaded into the manifest.
					doc = aNewText.get().getBytes("UTF8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					Activator.error(e.getMessage(), e);
					return;
				}
				try {
					manifest.load(new ByteArrayInputStream(doc));
				} catch (CoreException e) {
					Throwable cause = e.getCause();
					// A CoreException caused by a BundleException is dropped without logging;
					// every other failure is logged.
					if (!(cause instanceof BundleException)) {
						Activator.error(e.getMessage(), e);
					}
				}
			}
		};
		// initialize partitioner and document provider
		IDocumentSetupParticipant partitioner = new ManPartitioner();
		IDocumentProvider docProvider = new TextFileDocumentProvider();
		// The forwarding provider runs ManPartitioner on each document under the partitioning
		// named "subsystem_part" and delegates everything else to the file-buffer provider.
		IDocumentProvider provider = new ForwardingDocumentProvider("subsystem_part", //$NON-NLS-1$
				partitioner, docProvider);
		setDocumentProvider(provider);
		// initialize source viewer
		setPreferenceStore(Activator.getDefault().getAggregatedPreferenceStore());
		setSourceViewerConfiguration(configuration);
		initialize(aEditor);
		
		// Registered only after the provider and configuration are in place, so that callbacks
		// always find a configured editor.
		configuration.addManifestChangeListener(listener);
		manifest.addModelListener(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextEditor#initializeKeyBindingScopes()
	 */
	protected void initializeKeyBindingScopes() {
		setKeyBindingScopes(new String[] { "com.zalnoren.tools.subsystem.editor.editorContext" }); //$NON-NLS-1$
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#initialize(org.eclipse.ui.forms.editor.FormEditor)
	 */
	public void initialize(FormEditor aEditor) {
		editor = (SubsystemEditor) aEditor;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalnoren.tools.builder.core.subsystem.model.IModelListener#modelChanged(com.zalnoren.tools.builder.core.subsystem.model.ModelChangedEvent)
	 */
	public void modelChanged(ModelChangedEvent aEvent) {
		// Events for the other manifest are ignored, and so are event types other than SET_HEADER
		// and REMOVE_HEADER.
		if (manifest != aEvent.getManifest()) {
			return;
		}
		switch (aEvent.getEventType()) {
			case ModelChangedEvent.SET_HEADER: // header set
				setHeader(aEvent);
				break;
			case ModelChangedEvent.REMOVE_HEADER: // header removed
				removeHeader(aEvent);
				break;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#setActive(boolean)
	 */
	public void setActive(boolean aActive) {
		if (!aActive) {
			return;
		}
		// Pending model edits reach the text only when this page becomes active; deactivation
		// leaves them queued.
		IDocument document = getDocument();
		flushModel(document);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.AbstractTextEditor#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor aMonitor) {
		IDocument document = getDocument();
		// Flushing first makes the saved file include header changes made through the model since
		// the last flush.
		flushModel(document);
		super.doSave(aMonitor);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.AbstractTextEditor#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.AbstractTextEditor#doSaveAs()
	 */
	@Override
	public void doSaveAs() {
		// ignored
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#getEditor()
	 */
	public FormEditor getEditor() {
		return editor;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#getManagedForm()
	 */
	public IManagedForm getManagedForm() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#isActive()
	 */
	public boolean isActive() {
		// The page counts as active only when it is the editor's current page instance.
		return equals(editor.getActivePageInstance());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#canLeaveThePage()
	 */
	public boolean canLeaveThePage() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#getPartControl()
	 */
	public Control getPartControl() {
		return control;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#getId()
	 */
	public String getId() {
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#getIndex()
	 */
	public int getIndex() {
		return index;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#setIndex(int)
	 */
	public void setIndex(int aIndex) {
		index = aIndex;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#isEditor()
	 */
	public boolean isEditor() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.forms.editor.IFormPage#selectReveal(java.lang.Object)
	 */
	public boolean selectReveal(Object aObject) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.AbstractTextEditor#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite aParent) {
		super.createPartControl(aParent);
		Control[] children = aParent.getChildren();
		// The control is taken to be the parent's last child, which the superclass call above has
		// just created.
		control = children[children.length - 1];
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.AbstractTextEditor#dispose()
	 */
	@Override
	public void dispose() {
		manifest.removeModelListener(this);
		configuration.removeManifestChangeListener(listener);
		configuration.dispose();
		super.dispose();
	}
	
	/**
	 * Returns the parsed manifest.
	 */
	public ISubsystemManifest getManifest() {
		return manifest;
	}

	/**
	 * Provides access to the managed editors document.
	 */
	public IDocument getDocument() {
		IDocumentProvider provider = getDocumentProvider();
		IEditorInput input = getEditorInput();
		return provider.getDocument(input);
	}
	
	/**
	 * Provides access to the managed editors annotations model.
	 */
	public IAnnotationModel getAnnotationModel() {
		IDocumentProvider provider = getDocumentProvider();
		IEditorInput input = getEditorInput();
		return provider.getAnnotationModel(input);
	}
	
	@Override
	public Object getAdapter(Class aAdapter) {
		if (ISourceViewer.class.equals(aAdapter)) {
			return getSourceViewer();
		}
		return super.getAdapter(aAdapter);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.editors.text.TextEditor#createSourceViewer(org.eclipse.swt.widgets.Composite, org.eclipse.jface.text.source.IVerticalRuler, int)
	 */
	protected ISourceViewer createSourceViewer(Composite aParent, IVerticalRuler aRuler, int aStyles) {
		ISharedTextColors sharedColors = getSharedColors();
		// These inherited fields are set before the viewer is built because getOverviewRuler()
		// below reads fOverviewRuler.
		fAnnotationAccess = getAnnotationAccess();
		fOverviewRuler = createOverviewRuler(sharedColors);

		ISourceViewer viewer = new ManProjectionViewer(aParent, aRuler, getOverviewRuler(),
				isOverviewRulerVisible(), aStyles);

		// ensure source viewer decoration support has been created and
		// configured
		getSourceViewerDecorationSupport(viewer);

		return viewer;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#createActions()
	 */
	@Override
	protected void createActions() {
		// The format and quick outline actions are registered only if the editor has a
		// contributor.
		super.createActions();
		SubsystemEditorContributor contributor = editor.getContributor();
		if (contributor != null) {
			setAction("com.zalnoren.tools.subsystem.editor.text.format", //$NON-NLS-1$
					contributor.getFormatAction());
			setAction("com.zalnoren.tools.subsystem.editor.quickOutline", //$NON-NLS-1$
					contributor.getQuickOutlineAction());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.texteditor.AbstractTextEditor#editorContextMenuAboutToShow(org.eclipse.jface.action.IMenuManager)
	 */
	@Override
	protected void editorContextMenuAboutToShow(IMenuManager aMenu) {
		SubsystemEditorContributor contributor = editor.getContributor();
		if (contributor != null) {
			FormatAction formatManifestAction = contributor.getFormatAction();
			// The format action appears in the context menu only if the text is editable and the
			// action exists and is enabled.
			if (isEditable() && formatManifestAction != null && formatManifestAction.isEnabled()) {
				aMenu.add(formatManifestAction);
			}
			QuickOutline quickOutlineAction = contributor.getQuickOutlineAction();
			if (quickOutlineAction != null && quickOutlineAction.isEnabled()) {
				aMenu.add(quickOutlineAction);
			}
		}
		super.editorContextMenuAboutToShow(aMenu);
	}

	void flushModel(IDocument document) {
		// With no pending edits, trailing blank lines are left alone as well.
		if (editOps.isEmpty()) {
			return;
		}
		try {
			MultiTextEdit allEdits = new MultiTextEdit();
			// The trailing-blank-line deletion is cut down so that it does not overlap any pending
			// edit, which would make MultiTextEdit reject the tree. Each overlapping edit moves
			// the deletion's start to that edit's end, and if nothing remains, the deletion is
			// dropped.
			DeleteEdit delEmptyLines = createRemoveEmptyLinesEdit(document);
			if (delEmptyLines != null) {
				int start = delEmptyLines.getOffset();
				int end = delEmptyLines.getExclusiveEnd();
				for (TextEdit edit : editOps.values()) {
					// An insert at the document end has its offset equal to end, so it never
					// counts as overlapping and does not shrink the deletion.
					if (edit.getOffset() < end && edit.getExclusiveEnd() > start) {
						start = Math.max(start, edit.getExclusiveEnd());
					}
				}
				if (start < end) {
					allEdits.addChild(new DeleteEdit(start, end - start));
				}
			}
			for (TextEdit edit : editOps.values()) {
				allEdits.addChild(edit);
			}
			allEdits.apply(document);
			// A second pass removes trailing separators left by the edits just applied, because
			// inserts add a separator in front of the new header.
			delEmptyLines = createRemoveEmptyLinesEdit(document);
			if (delEmptyLines != null) {
				delEmptyLines.apply(document);
			}
		} catch (MalformedTreeException e) {
			Activator.error(e.getMessage(), e);
		} catch (BadLocationException e) {
			Activator.error(e.getMessage(), e);
		} finally {
			// Pending edits are discarded even if applying them failed, because their offsets no
			// longer match the document.
			editOps.clear();
		}
	}
	
	private void setHeader(ModelChangedEvent aEvent) {
		IDocument document = getDocument();
		String headerName = aEvent.getHeaderName();
		// The document has not changed since the pending edit was recorded, so its range is still
		// valid and only the replacement text needs to be rebuilt.
		if (editOps.containsKey(headerName)) {
			TextEdit op = editOps.get(headerName);
			if (op instanceof ReplaceEdit) {
				String lineSep = getLineSeparator(document);
				String newHeader = createSingleLineHeader(headerName, aEvent.getHeaderValue());
				String oldVal = ((ReplaceEdit) op).getText();
				// The old replacement text's trailing separator is kept, so the header keeps its
				// line break unless it was the unterminated last line.
				String newVal = oldVal.endsWith(lineSep) ? newHeader + lineSep : newHeader;
				editOps.put(headerName, new ReplaceEdit(op.getOffset(), op.getLength(), newVal));
				return;
			} else if (op instanceof InsertEdit) {
				String newHeader = createSingleLineHeader(headerName, aEvent.getHeaderValue());
				// A header that is still pending insertion gets a fresh insert at the current end
				// of the document, replacing the older insert's value.
				InsertEdit newEdit = new InsertEdit(document.getLength(),
						getLineSeparator(document) + newHeader);
				editOps.put(headerName, newEdit);
				return;
			}
		}

		// Also reached when the pending edit is a DeleteEdit, in which case the header found in
		// the unchanged document is replaced rather than deleted.
		try {
			String newHeader = createSingleLineHeader(headerName, aEvent.getHeaderValue());
			MatchKey key = findHeader(document, headerName);
			TextEdit edit;
			if (key != null) {
				String lineSep = getLineSeparator(document);
				String oldVal = document.get(key.getOffset(), key.getLength());
				String newVal = oldVal.endsWith(lineSep) ? newHeader + lineSep : newHeader;
				edit = new ReplaceEdit(key.getOffset(), key.getLength(), newVal);
			} else {
				edit = new InsertEdit(document.getLength(), getLineSeparator(document) + newHeader);
			}
			editOps.put(headerName, edit);
		} catch (BadLocationException e) {
			Activator.error(e.getMessage(), e);
		} catch (MalformedTreeException e) {
			Activator.error(e.getMessage(), e);
		}
	}
	
	private void removeHeader(ModelChangedEvent aEvent) {
		IDocument document = getDocument();
		String headerName = aEvent.getHeaderName();
		if (editOps.containsKey(headerName)) {
			TextEdit op = editOps.get(headerName);
			// Dropping a pending insert is enough, because that header was never written to the
			// document; a pending delete already covers the removal.
			if (op instanceof InsertEdit) {
				editOps.remove(headerName);
				return;
			} else if (op instanceof DeleteEdit) {
				return;
			}
		}

		try {
			MatchKey key = findHeader(document, headerName);
			if (key != null) {
				editOps.put(headerName, new DeleteEdit(key.getOffset(), key.getLength()));
			} else {
				// If the header is not in the document, any pending replace for it is discarded.
				editOps.remove(headerName);
			}
		} catch (BadLocationException e) {
			Activator.error(e.getMessage(), e);
		}
	}

	/**
	 * Searches only the main section, which stops at the first empty line, for a line starting
	 * with the name followed by a colon, and extends the match over the continuation lines that
	 * follow, which begin with a space. Lengths include line delimiters. Example: "A: 1\n B\nC:
	 * 2\n" gives offset 0 and length 5 + 3 = 8 for A. Returns null if the header is not found.
	 */
	private static MatchKey findHeader(IDocument aDoc, String aHeaderName)
			throws BadLocationException {
		int offset = -1;
		int length = 0;
		for (int i = 0; i < aDoc.getNumberOfLines(); i++) {
			IRegion lineReg = aDoc.getLineInformation(i);
			String line = aDoc.get(lineReg.getOffset(), lineReg.getLength());
			if (line.length() == 0) {
				break;
			}
			if (line.startsWith(aHeaderName + ":")) { //$NON-NLS-1$
				offset = aDoc.getLineOffset(i);
				length = aDoc.getLineLength(i);
			} else if (offset != -1 && line.charAt(0) == ' ') {
				length += aDoc.getLineLength(i);
			} else if (offset != -1) {
				// The first following line that is not a continuation ends the match, so only the
				// first occurrence of a header is returned.
				break;
			}
		}
		return offset >= 0 && length > 0 ? new MatchKey(offset, length) : null;
	}

	private static String getLineSeparator(IDocument aDoc) {
		// Falls back to the platform separator when the document reports no default delimiter.
		String ls = TextUtilities.getDefaultLineDelimiter(aDoc);
		if (ls == null) {
			ls = System.getProperty("line.separator"); //$NON-NLS-1$
		}
		return ls;
	}

	/**
	 * Returns the index of the last line with non-whitespace text, or -1 if every line is blank.
	 */
	private static int getLastNonEmptyLine(IDocument aDoc) throws BadLocationException {
		int i = aDoc.getNumberOfLines() - 1;
		while (i >= 0) {
			String line = aDoc.get(aDoc.getLineOffset(i), aDoc.getLineLength(i));
			if (line.trim().length() > 0) {
				break;
			}
			i--;
		}
		return i;
	}
	
	private static DeleteEdit createRemoveEmptyLinesEdit(IDocument aDoc)
			throws BadLocationException {
		int offset = -1;
		int length = 0;
		int lastNonEmptyLine = getLastNonEmptyLine(aDoc);
		for (int i = Math.max(lastNonEmptyLine, 0); i < aDoc.getNumberOfLines(); i++) {
			String lastDelim = aDoc.getLineDelimiter(i);
			if (lastDelim != null && lastDelim.length() > 0) {
				if (offset == -1) {
					offset = aDoc.getLineOffset(i) + aDoc.getLineLength(i) - lastDelim.length();
				}
				length += lastDelim.length();
			}
		}
		return offset > 0 && length > 0 ? new DeleteEdit(offset, length) : null;
	}

	/**
	 * The header is always written on one line with a colon and a space; values are not wrapped
	 * onto continuation lines.
	 */
	private static String createSingleLineHeader(String aHeaderName, String aHeaderValue) {
		return aHeaderName + ": " + aHeaderValue; //$NON-NLS-1$
	}

	/**
	 * Immutable offset and length of a header's lines found by findHeader, including continuation
	 * lines and their delimiters.
	 */
	private static final class MatchKey {
		private int offset;
		private int length;

		public MatchKey(int aOffset, int aLength) {
			offset = aOffset;
			length = aLength;
		}

		public int getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}
	}
}
