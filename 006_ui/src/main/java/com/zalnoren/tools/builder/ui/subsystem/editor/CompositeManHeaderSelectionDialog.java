/*
 * Filterable selection dialog over a given list of manifest headers, which are matched, sorted and
 * named by each header's value. fillContentProvider feeds every header from the list through the
 * filter made by createFilter, and getItemsComparator orders the results by value. The filter
 * loosens typed patterns by prefixing a wildcard, and every item passes validation.
 */
package com.zalnoren.tools.builder.ui.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.internal.Activator;

import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

final class CompositeManHeaderSelectionDialog extends FilteredItemsSelectionDialog {
	private final List<SimpleManifestHeader> contents;

	public CompositeManHeaderSelectionDialog(final Shell parentShell, final ILabelProvider labelProvider,
			final ILabelProvider details, final List<SimpleManifestHeader> contents,
			final boolean multipleSelection) {
		super(parentShell, multipleSelection);
		this.contents = contents;
		setListLabelProvider(labelProvider);
		setDetailsLabelProvider(details);
		// The initial pattern starts with a wildcard, so the filter uses it as is and the list
		// opens showing all headers.
		setInitialPattern("**"); //$NON-NLS-1$
	}

	@Override
	protected Control createExtendedContentArea(final Composite parent) {
		return null;
	}

	@Override
	protected IDialogSettings getDialogSettings() {
		// Settings are kept in a section named after this class, which is created on first use.
		IDialogSettings settings = Activator.getDefault().getDialogSettings().getSection(getClass().getName());
		if (settings == null) {
			settings = Activator.getDefault().getDialogSettings().addNewSection(getClass().getName());
		}
		return settings;
	}

	@Override
	protected IStatus validateItem(final Object item) {
		return Activator.newStatus(IStatus.OK, "", null); //$NON-NLS-1$
	}

	@Override
	protected ItemsFilter createFilter() {
		return new SearchItemsFilter();
	}

	protected Comparator getItemsComparator() {
		return new SearchComparator();
	}

	@Override
	protected void fillContentProvider(final AbstractContentProvider contentProvider, final ItemsFilter itemsFilter,
			final IProgressMonitor progressMonitor) throws CoreException {
		// One worked unit is reported per header, and the monitor is marked done after the last
		// one.
		for (SimpleManifestHeader element : contents) {
			contentProvider.add(element, itemsFilter);
			progressMonitor.worked(1);
		}
		progressMonitor.done();

	}

	public String getElementName(Object item) {
		if (item instanceof SimpleManifestHeader) {
			SimpleManifestHeader model = (SimpleManifestHeader) item;
			return model.getValue();
		}

		return null;
	}

	private class SearchComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			if (o1 instanceof SimpleManifestHeader && o2 instanceof SimpleManifestHeader) {
				SimpleManifestHeader ipmb1 = (SimpleManifestHeader) o1;
				SimpleManifestHeader ipmb2 = (SimpleManifestHeader) o2;
				// Sorts by value text with String.compareTo; any pair that is not made of two
				// headers counts as equal.
				return ipmb1.getValue().compareTo(ipmb2.getValue());
			}

			return 0;
		}

	}

	private class SearchItemsFilter extends ItemsFilter {

		public boolean isConsistentItem(Object item) {
			return true;
		}

		public boolean matchItem(Object item) {
			String id = null;
			if (item instanceof SimpleManifestHeader) {
				SimpleManifestHeader model = (SimpleManifestHeader) item;
				id = model.getValue();
			}
			return matches(id);
		}

		protected boolean matches(String text) {
			String pattern = patternMatcher.getPattern();
			// A pattern that doesn't start with *, ? or . gets a leading * written back into the
			// matcher, so typing abc becomes *abc and the text may match after any leading
			// characters; a pattern already starting with one of these is left alone.
			if (pattern.indexOf("*") != 0 && pattern.indexOf("?") != 0 && pattern.indexOf(".") != 0) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				pattern = "*" + pattern; //$NON-NLS-1$
				patternMatcher.setPattern(pattern);
			}
			return patternMatcher.matches(text);
		}

	}

}
