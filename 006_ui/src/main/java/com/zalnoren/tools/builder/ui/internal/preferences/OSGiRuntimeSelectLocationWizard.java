/*
 * Hosts the location page in a dialog and, on Finish, builds an ImageBuilder from the chosen
 * location in a forked, cancellable progress runnable, keeping it for getBuilder.
 * setInitialLocation must be called before the dialog creates pages, because addPages passes it to
 * the page. A failure is shown as an error on the page and keeps the dialog open, and getBuilder
 * returns null until a Finish succeeds.
 */
package com.zalnoren.tools.builder.ui.internal.preferences;

import com.zalnoren.tools.builder.BuilderCore;
import com.zalnoren.tools.builder.ImageBuilder;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.builder.ui.internal.Activator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

public final class OSGiRuntimeSelectLocationWizard extends Wizard {

	private String initialLocation;
	private ImageBuilder builder;
	private OSGiRuntimeSelectLocationPage page;

	public OSGiRuntimeSelectLocationWizard() {
		setWindowTitle(NLSMessages.OSGiRuntimeSelectLocationWizard_Select_Runtime_Title);

		final IDialogSettings rootSettings = Activator.getDefault()
				.getDialogSettings();
		// Settings live in a section named after this class, created on first use.
		IDialogSettings settings = rootSettings.getSection(getClass().getName());
		if (settings == null) {
			settings = rootSettings.addNewSection(getClass().getName());
		}
		setDialogSettings(settings);
		// Needed so getContainer().run can show progress and allow cancelling.
		setNeedsProgressMonitor(true);
	}

	public void setInitialLocation(String location) {
		this.initialLocation = location;
	}

	public void addPages() {
		page = new OSGiRuntimeSelectLocationPage(initialLocation);
		addPage(page);
	}

	public boolean performFinish() {
		final String location = page.getLocation();
		try {
			// run only lets InvocationTargetException and InterruptedException escape, so the
			// CoreException from createBuilder is wrapped and unwrapped below.
			getContainer().run(true, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					try {
						builder = BuilderCore.createBuilder(location, monitor);
					} catch (final CoreException cex) {
						throw new InvocationTargetException(cex);
					}
				}
			});
			return true;
		} catch (final InvocationTargetException ex) {
			final Throwable target = ex.getTargetException();
			// Prefers the status message for a CoreException and falls back to the throwable's own
			// message otherwise.
			String message = target.getMessage();
			if (target instanceof CoreException) {
				final CoreException cex = (CoreException) target;
				message = cex.getStatus().getMessage();
			}
			page.setMessage(message, IMessageProvider.ERROR);
			return false;
		} catch (final InterruptedException e) {
			return false;
		}
	}

	public ImageBuilder getBuilder() {
		return builder;
	}
}
