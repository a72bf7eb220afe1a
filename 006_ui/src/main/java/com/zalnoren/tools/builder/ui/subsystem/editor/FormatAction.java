/*
 * An action that reformats the manifest text shown in a ManifestSourcePage. setTextEditor binds
 * the page and toggles enablement, run passes a FormatOperation to the workbench progress service
 * under a busy cursor, and the operation then formats the document on the UI thread through
 * Activator.sync. Exceptions from the operation are reported through Activator.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.subsystem.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.subsystem.editor.FormatterFactory;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.formatter.FormattingContext;
import org.eclipse.jface.text.formatter.FormattingContextProperties;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Formats the input's content.
 */
final class FormatAction extends Action {
	/**
	 * Formats the editor's document using the manifest formatter.
	 */
	static class FormatOperation implements IRunnableWithProgress {
		final ManifestSourcePage	editor;

		/**
		 * Creates a format operation for the given editor.
		 * 
		 * @param editor
		 */
		public FormatOperation(ManifestSourcePage editor) {
			this.editor = editor;
		}

		/**
		 * {@inheritDoc}
		 */
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			// A null monitor is replaced so the cancel check is always possible; a run already
			// cancelled does nothing.
			if (monitor == null) {
				monitor = new NullProgressMonitor();
			}
			if (monitor.isCanceled()) {
				return;
			}

			// UI threads here please
			Activator.sync(new Runnable() {
				/**
				 * {@inheritDoc}
				 */
				public void run() {
					// Without a source viewer adapter the page is not showing source, so nothing
					// is formatted.
					ISourceViewer viewer = (ISourceViewer) editor.getAdapter(ISourceViewer.class);
					if (viewer == null) {
						return;
					}

					IDocument document = editor.getDocument();
					// Rewrite sessions exist only on IDocumentExtension4, so other document types
					// are left as they are.
					if (!(document instanceof IDocumentExtension4)) {
						return;
					}
					IDocumentExtension4 extension = (IDocumentExtension4) document;
					MultiPassContentFormatter formatter = FormatterFactory.createManifestFormatter();

					IFormattingContext context = new FormattingContext();
					// Setting CONTEXT_DOCUMENT to TRUE asks the formatter to treat the whole
					// document rather than a selected region.
					context.setProperty(FormattingContextProperties.CONTEXT_DOCUMENT, Boolean.TRUE);

					DocumentRewriteSession session = null;
					try {
						// The formatter's edits are grouped into one sequential rewrite session;
						// the finally block ends the session and disposes the context even when
						// formatting throws.
						session = extension.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
						formatter.format(document, context);
					}
					finally {
						extension.stopRewriteSession(session);
						context.dispose();
					}
				}
			});
		}
	}

	/**
	 * The editor.
	 */
	private ManifestSourcePage	editor;

	/**
	 * Create a new FormatAction instance.
	 */
	public FormatAction() {
		setText(NLSMessages.FormatAction_ActionText);
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		// Without a page or an editor input the action does nothing.
		if (editor == null || editor.getEditorInput() == null) {
			return;
		}

		try {
			IWorkbench workbench = PlatformUI.getWorkbench();

			// busyCursorWhile blocks the caller until the operation ends, showing a busy cursor
			// and possibly a progress dialog.
			workbench.getProgressService().busyCursorWhile(new FormatOperation(editor));
		}
		catch (InvocationTargetException e) {
			Activator.catchITException(e, e.getMessage());		
		}
		catch (InterruptedException e) {
			Activator.error(e.getMessage(), e);
		}
	}

	/**
	 * Set the textEditor to operate on
	 * 
	 * @param textEditor
	 */
	public void setTextEditor(ManifestSourcePage textEditor) {
		// Passing null both disables the action and makes run do nothing.
		setEnabled(textEditor != null);

		this.editor = textEditor;
	}
}
