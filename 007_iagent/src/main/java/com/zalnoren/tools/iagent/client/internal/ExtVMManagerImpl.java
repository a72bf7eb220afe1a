/*
 * Implements the remote VM management calls by forwarding each one to the remote admin object
 * named in the constructor, through a fixed MethodSignature per operation. Each method gets that
 * admin from getRemoteAdmin(), calls the matching signature and inspects the returned object. A
 * returned com.zalnoren.tools.iagent.Error is rethrown as IAgentException, and any other result is
 * cast to the type the interface promises. The class keeps no state of its own beyond the
 * inherited manager state.
 */
package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.ExtVMManager;
import com.zalnoren.tools.iagent.internal.RemoteReader;
import com.zalnoren.tools.iagent.pmp.RemoteObject;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <code>ExtVMManager</code> implementation.
 */
public final class ExtVMManagerImpl extends AbstractManager implements ExtVMManager {

	/**
	 * Takes only the options map, so listConfigurables passes the map itself rather than an
	 * Object[].
	 */
	private static final MethodSignature METHOD_LIST_CONFIGURABLES = new MethodSignature("listConfigurables", 
			new Class[] { Map.class });
	private static final MethodSignature METHOD_READ_CONFIGURABLES = new MethodSignature("readConfigurable", 
			new String[] { "java.lang.String", Map.class.getName() }, false);
	private static final MethodSignature METHOD_WRITE_CONFIGURABLES = new MethodSignature("writeConfigurable", 
			new Class[] { String.class, 
					InputStream.class,
					Map.class });
	private static final MethodSignature METHOD_IS_ADDON_ENABLED = new MethodSignature("isAddonEnabled", 
			new Class[] { String.class,
					Map.class });
	private static final MethodSignature METHOD_SET_ADDON_ENABLED = new MethodSignature("setAddonEnabled", 
			new Class[] { String.class,
					boolean.class,
					Map.class });

	/**
	 * The remote admin class name handed to AbstractManager identifies the device-side object that
	 * every call here goes to.
	 */
	public ExtVMManagerImpl() {
		super("com.zalnoren.tools.iagent.ext.rpc.RemoteVMAdmin");
	}

	public List listConfigurables(Map listingOptions) throws IAgentException {
		Object obj = METHOD_LIST_CONFIGURABLES.call(getRemoteAdmin(), listingOptions);
		// A null reply becomes Collections.EMPTY_LIST, so callers never see null; that list is
		// immutable.
		if (obj == null) {
			return Collections.EMPTY_LIST;
		} else if (obj instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error)obj);
		}
		return (List)obj;
	}

	public InputStream readConfigurable(String configurableId, Map options) throws IAgentException {
		// The id is checked before any remote call, so a null id fails locally without touching
		// the device.
		if (configurableId == null) {
			throw new NullPointerException("Non-null name expected");
		}
		Object obj = METHOD_READ_CONFIGURABLES.call(getRemoteAdmin(), new Object[] { configurableId, options });
		if (obj instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error)obj);
		} else if (obj instanceof InputStream) {
			return (InputStream)obj;
		}
		// Any reply that is neither an Error nor an InputStream must be a RemoteObject, or this
		// cast throws ClassCastException.
		RemoteObject ro = (RemoteObject)obj;
		return new RemoteReader(ro);
	}

	public void writeConfigurable(String configurableId, InputStream in, Map options) throws IAgentException {
		if (configurableId == null) {
			throw new NullPointerException("Non-null name expected");
		}
		// Both the id and the stream are required; options may be null as far as this method
		// checks.
		if (in == null) {
			throw new NullPointerException("Non-null input stream expected");
		}
		Object obj = METHOD_WRITE_CONFIGURABLES.call(getRemoteAdmin(), new Object[] { configurableId, in, options });
		if (obj instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error)obj);
		}
	}

	public boolean isAddonEnabled(String configurableId, Map options)
			throws IAgentException {
		Object obj = METHOD_IS_ADDON_ENABLED.call(getRemoteAdmin(), new Object[] { configurableId, options });
		if (obj instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error)obj);
		}
		// The reply is expected to be a Boolean, which is unwrapped to the primitive result.
		return ((Boolean)obj).booleanValue();
	}

	public void setAddonEnabled(String configurableId, boolean enable, Map options)
			throws IAgentException {
		// The primitive flag is boxed because the arguments travel in an Object[].
		Object obj = METHOD_SET_ADDON_ENABLED.call(getRemoteAdmin(), new Object[] { configurableId, new Boolean(enable), options });
		if (obj instanceof com.zalnoren.tools.iagent.Error) {
			throw new IAgentException((com.zalnoren.tools.iagent.Error)obj);
		}
	}
}
