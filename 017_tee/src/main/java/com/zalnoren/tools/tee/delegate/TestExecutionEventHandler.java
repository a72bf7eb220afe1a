package com.zalnoren.tools.tee.delegate;

import com.zalnoren.tools.iagent.client.DeploymentManager;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.RemoteService;
import com.zalnoren.tools.iagent.client.events.EventAdminManager;
import com.zalnoren.tools.iagent.client.events.RemoteEventHandler;
import com.zalnoren.tools.iagent.client.tee.management.TEEManager;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.osgi.framework.Bundle;

/**
 * The event handler, which opens web browser with URL containing test results
 * when test project finishes.
 */
final class TestExecutionEventHandler implements RemoteEventHandler {

	/** The default host name. */
	private static final String DEFAULT_HOST = "localhost"; //$NON-NLS-1$
	/** The default port number. */
	private static final int DEFAULT_PORT = 80;
	/** The ID of TEE Web Console bundle. */
	private static final String TEE_WEB_CONSOLE_PLUGIN_ID = "com.zalnoren.mbs.tee.webconsole";

	/** The port number 'openPort' property. */
	private static final String PORT_NUMBER_PROP = "openPort"; //$NON-NLS-1$
	/** The fully qualified name of HTTP Service interface. */
	private static final String HTTP_SERVICE_CLASS = "org.osgi.service.http.HttpService"; //$NON-NLS-1$

	/** The path of test from the event data. */
	private static final String TEST_URL_PATH = "test.path"; //$NON-NLS-1$

	/** The topic of the test project finished event. */
	private static final String TC_FINISHED_TOPIC = "tee/project/finished"; //$NON-NLS-1$

	/** The single handler instance. */
	private static final RemoteEventHandler HANDLER_INSTANCE = new TestExecutionEventHandler();

	/**
	 * Constructor.
	 */
	private TestExecutionEventHandler() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalnoren.tools.iagent.client.events.RemoteEventHandler#handleEvent(com
	 * .zalnoren.tools.iagent.client.events.EventAdminManager,
	 * com.zalnoren.tools.iagent.client.DeviceConnector,
	 * java.util.Dictionary)
	 */
	public void handleEvent(
			final EventAdminManager aSource,
			final DeviceConnector aConnector, final Dictionary aEvent) {

		// Unregistering first makes the handler fire once per registration; a later project finish
		// opens no browser until register is called again.
		try {
			aSource.unregisterEventHandler(this, TC_FINISHED_TOPIC);
		} catch (IAgentException e) {
			Activator.error(e.getMessage(), e);
		}

		// The connector's "transport-id" property is used as the host name, with "localhost" when
		// it is absent.
		String host = (String) aConnector.getProperties().get("transport-id"); //$NON-NLS-1$
		if (host == null) {
			host = DEFAULT_HOST;
		}
		int port = DEFAULT_PORT;
		// Any failure here, including a non-numeric 'openPort' value, keeps port 80, so the
		// browser still gets a URL.
		try {
			RemoteService[] httpServices = aConnector.getServiceManager()
					.getAllRemoteServices(HTTP_SERVICE_CLASS, null);
			// Only the first HTTP Service found is consulted; others are ignored.
			if (httpServices.length > 0) {
				Object prop = (httpServices[0].getProperties()
						.get(PORT_NUMBER_PROP));
				if (prop != null) {
					port = Integer.parseInt(httpServices[0].getProperties()
							.get(PORT_NUMBER_PROP).toString());
				}
			}
		} catch (Throwable e) {
			// remote HTTP Service not found - will use default URL
		}

		// The one-element array lets the URL be assigned inside the try block and still be read by
		// the Runnable below.
		final URL[] httpServiceURL = new URL[1];
		try {
			httpServiceURL[0] = new URL("http", host, //$NON-NLS-1$
					port, (String) aEvent.get(TEST_URL_PATH));
		} catch (MalformedURLException e) {
			Activator.error(e.getMessage(), e);
			return;
		}
		IWorkbench workbench = PlatformUI.getWorkbench();
		Display display = workbench.getDisplay();
		// With the display disposed the workbench is shutting down, so nothing is opened.
		if (display.isDisposed()) {
			return;
		}
		// Browser support must be used on the UI thread, so the work is queued rather than run on
		// the calling thread.
		display.asyncExec(new Runnable() {
			public void run() {
				IWorkbenchBrowserSupport support = PlatformUI.getWorkbench()
						.getBrowserSupport();
				try {
					IWebBrowser browser = support.createBrowser(null);
					browser.openURL(httpServiceURL[0]);
				} catch (PartInitException e) {
					Activator.error(e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * Static method used to register the event handler - event handler will
	 * pop-up a web browser when the test project finishes running.
	 *
	 * @param aConnector - connector for which the event handler will be registered
	 * @throws CoreException - in case the handler wasn't registered properly
	 */
	public static void register(final DeviceConnector aConnector) throws CoreException {
		// A null connector is ignored without an error.
		if (aConnector == null) {
			return;
		}

		EventAdminManager eventAdminManager = null;
		try {
			TEEManager teeMgr = (TEEManager) aConnector
					.getManager(TEEManager.class.getName());
			if (teeMgr == null) {
				throw Activator.newCoreException(
						NLSMessages.TestExecutionEventHandler_ErrTEEServiceNotAvail, null);
			}

			DeploymentManager depMgr = aConnector.getDeploymentManager();
			if (depMgr == null) {
				throw Activator.newCoreException(
						NLSMessages.TestExecutionEventHandler_ErrTEEServiceNotAvail, null);
			}

			RemoteBundle[] webConPlugin = depMgr.getBundles(TEE_WEB_CONSOLE_PLUGIN_ID,
					null);
			// Without the web console bundle, nothing would serve the results URL, so only a
			// warning is logged and no handler is registered.
			if (webConPlugin == null || webConPlugin.length == 0) {
				Activator.warning(
						NLSMessages.TestExecutionEventHandler_ErrTEEWebConsoleMissing,
						null);
				return;
			}
			// Only the first matching bundle is checked, and it must be ACTIVE.
			if (webConPlugin[0].getState() != Bundle.ACTIVE) {
				Activator.warning(
						NLSMessages.TestExecutionEventHandler_ErrTEEWebConsoleMissing,
						null);
				return;
			}

			eventAdminManager = (EventAdminManager) aConnector
					.getManager(EventAdminManager.class.getName());
			// Without an event manager the handler is silently not registered.
			if (eventAdminManager == null) {
				return;
			}

			// The single shared instance is registered, the same one handleEvent later
			// unregisters.
			eventAdminManager.registerEventHandler(HANDLER_INSTANCE, TC_FINISHED_TOPIC);

		} catch (IAgentException e) {
			// A registration that may have partly happened is rolled back. The IAgentException is
			// then only logged, not rethrown as a CoreException.
			if (eventAdminManager != null) {
				try {
					eventAdminManager.unregisterEventHandler(HANDLER_INSTANCE,
							TC_FINISHED_TOPIC);
				} catch (IAgentException e1) {
					// do nothing
				}
			}
			Activator.error(e.getMessage(), e);
		}
	}
}
