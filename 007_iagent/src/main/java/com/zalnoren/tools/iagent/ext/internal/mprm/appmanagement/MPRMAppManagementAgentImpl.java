/*
 * Drives a remote application admin through remote method calls. install sends a start flag and a
 * stream and gets back a service ID, while the installed-applications listing gets back an array
 * of IDs. Each ID is turned into a ServiceApplication by a further getName call. Every remote call
 * returns either a result or an Error value, and an Error is rethrown as IAgentException. The
 * ServiceApplicationImpl objects built here keep a reference to this agent and call its
 * package-private uninstall, so removal goes through the same remote admin.
 */
package com.zalnoren.tools.iagent.ext.internal.mprm.appmanagement;

import com.zalnoren.tools.iagent.IAgentException;
import com.zalnoren.tools.iagent.ext.mprm.appmanagement.MPRMAppManagementAgent;
import com.zalnoren.tools.iagent.ext.mprm.appmanagement.ServiceApplication;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.spi.AbstractManager;
import com.zalnoren.tools.iagent.spi.MethodSignature;

import java.io.InputStream;

/**
 * {@link MPRMAppManagementAgent} implementation.
 *
 */
public final class MPRMAppManagementAgentImpl extends AbstractManager
		implements MPRMAppManagementAgent {

	/**
	 * The argument classes are listed in the same order as the Object array built in install: the
	 * Boolean first, then the stream.
	 */
	private static final MethodSignature INSTALL = new MethodSignature("install", 
			new Class[]{Boolean.class, InputStream.class});
	
	private static final MethodSignature UNINSTALL = new MethodSignature("uninstall", 
			new Class[]{String.class});

	private static final MethodSignature GET_NAME = new MethodSignature("getName", 
			new Class[]{String.class});

	private static final MethodSignature LIST_INSTALLED = new MethodSignature(
			"getInstalledApplications", MethodSignature.NO_ARGS, true);

	/**
	 * Constructs a new MPRM application management agent.
	 */
	public MPRMAppManagementAgentImpl() {
		super("com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin");
	}

	/**
	 * {@inheritDoc}
     */
	public ServiceApplication install(InputStream input, boolean start) throws IAgentException {
		RemoteObject remoteMprmAppAgent = getRemoteAdmin();

        // The primitive flag is boxed explicitly to match the Boolean.class entry of INSTALL.
        Boolean startAfterInstall = start ? Boolean.TRUE : Boolean.FALSE;
		Object result = INSTALL.call(remoteMprmAppAgent, new Object[]{startAfterInstall, input});
		if (result instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error) result);
		}
		
		// A non-error result is taken to be the new application's service ID, and a second remote
		// call fetches its name, so install makes two round trips.
		return getServiceApplication((String) result, remoteMprmAppAgent);
	}

	/**
	 * {@inheritDoc}
     */
	public ServiceApplication[] getInstalledApplications() throws IAgentException {
		RemoteObject remoteMprmAppAgent = getRemoteAdmin();

		Object result = LIST_INSTALLED.call(remoteMprmAppAgent);
		if (result instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error) result);
		}

		// A null result yields null rather than an empty array, so callers must check for null.
		if (result == null) { // No service applications
			return null;
		}		
		
		String[] appIDs = (String[]) result;
		// Each ID costs one more getName call, so three installed IDs mean three extra remote
		// calls. An error on any of them aborts the whole listing and returns no partial array.
		ServiceApplication[] installedApps = new ServiceApplication[appIDs.length];
		for (int i = 0; i < appIDs.length; i++) {
			installedApps[i] = getServiceApplication(appIDs[i], remoteMprmAppAgent);
		}

		return installedApps;
	}	
	
	/**
	 * Uninstalls an installed service application
	 * 
	 * @throws IAgentException
	 */
	void uninstall(String serviceID) throws IAgentException {
		// A successful result is ignored; only an Error return is acted on.
		Object result = UNINSTALL.call(getRemoteAdmin(), new Object[] { serviceID });
		if (result instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error) result);
		}
	}

	/**
	 * Returns a service application instance using a given service application ID
	 * 
	 * @param serviceID - the service application ID
	 * @param remoteMprmAppAgent - a reference to the remote service application admin
	 * @return ServiceApplication instance
	 * @throws IAgentException if the remote call returns an error
	 */
	private ServiceApplication getServiceApplication(String serviceID, RemoteObject remoteMprmAppAgent) 
		throws IAgentException {
		Object result = GET_NAME.call(remoteMprmAppAgent, new Object[]{serviceID});
		if (result instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error) result);
		}
		// The agent passes itself, so a later uninstall on the returned object is routed back
		// here.
		return new ServiceApplicationImpl(serviceID, (String) result, this);
	}	
}
