/*
 * Fetches a device component's configuration properties by sending its id to the remote config
 * admin named in the constructor. A reply that is an Error instance is logged and turned into
 * null; any other reply is returned as a Dictionary.
 */
package com.zalnoren.tools.iagent.ext.internal.config;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.ext.config.ConfigManager;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;

/**
 * <code>ConfigManager</code> implementation.
 */
public final class ConfigManagerImpl extends AbstractManager implements ConfigManager {

	private static final MethodSignature GET_CONFIG_PROPS = new MethodSignature("getConfigurationProperties",
			new String[] { "java.lang.String" });

	public ConfigManagerImpl() {
		super("com.zalnoren.mbs.services.iagent.rpc.RemoteConfigAdmin");
	}

	public Dictionary getConfigurationProperties(String id) throws IAgentException {
		DebugUtils.debug(this, "[getConfigurationProperties] >>> pid: " + id, null);
		// The id is logged before this check, so a null id still shows up in the debug output.
		if (id == null) {
			throw new NullPointerException("Non-null component id must be passed");
		}
		Object obj = GET_CONFIG_PROPS.call(getRemoteAdmin(), id);
		// The failure is reported through the debug log, not an exception, so callers must handle
		// a null return.
		if (obj instanceof Error) {
			DebugUtils.debug(this, "[getConfigurationProperties] " + obj, null);
			return null;
		}
		return (Dictionary)obj;
	}
}
