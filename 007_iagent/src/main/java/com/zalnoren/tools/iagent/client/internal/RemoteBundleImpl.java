/*
 * Acts as a handle to one bundle of the remote framework, holding only the bundle id and the
 * deployment manager. Each getter or action is a call through the manager with the id as first
 * argument, and the reply is cast to the expected type. Replies that list services or bundles
 * arrive as property dictionaries or id arrays, which the service manager and deployment manager
 * wrap into handles. A resource comes back as a remote object read through a RemoteReader.
 */
package com.zalnoren.tools.iagent.client.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;
import com.zalnoren.tools.iagent.client.RemoteService;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.internal.RemoteReader;
import com.zalnoren.tools.iagent.pmp.RemoteObject;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * A bundle of the remote framework, by id; every getter asks the device. Equal to the handles of
 * the same bundle from the same connection.
 */
final class RemoteBundleImpl implements RemoteBundle {

  /**
   * Signatures that take only the bundle id come from bid; those with more parameters list their
   * types, always with long first.
   */
  private static final MethodSignature GET_SYMBOLIC_NAME = bid("getBundleSymbolicName"); //$NON-NLS-1$
  private static final MethodSignature GET_VERSION = bid("getBundleVersion"); //$NON-NLS-1$
  private static final MethodSignature GET_LOCATION = bid("getBundleLocation"); //$NON-NLS-1$
  private static final MethodSignature GET_STATE = bid("getBundleState"); //$NON-NLS-1$
  private static final MethodSignature GET_TYPE = bid("getBundleType"); //$NON-NLS-1$
  private static final MethodSignature GET_START_LEVEL = bid("getBundleStartLevel"); //$NON-NLS-1$
  private static final MethodSignature GET_LAST_MODIFIED = bid("getBundleLastModified"); //$NON-NLS-1$
  private static final MethodSignature GET_HEADERS = new MethodSignature("getBundleHeaders", //$NON-NLS-1$
      new Class[] {long.class, String.class});
  private static final MethodSignature GET_HEADER = new MethodSignature("getBundleHeader", //$NON-NLS-1$
      new Class[] {long.class, String.class, String.class});
  private static final MethodSignature GET_SIGNERS = bid("getSignerCertificates"); //$NON-NLS-1$
  private static final MethodSignature IS_SIGNER_TRUSTED = bid("isSignerTrusted"); //$NON-NLS-1$
  private static final MethodSignature IS_SIGNED = bid("isBundleSigned"); //$NON-NLS-1$
  private static final MethodSignature START = new MethodSignature("startBundle", new Class[] {long.class, int.class}); //$NON-NLS-1$
  private static final MethodSignature STOP = new MethodSignature("stopBundle", new Class[] {long.class, int.class}); //$NON-NLS-1$
  /**
   * The InputStream parameter is sent by PMPConnectionImpl.invoke as the stream's bytes, read
   * fully before the request goes out.
   */
  private static final MethodSignature UPDATE = new MethodSignature("updateBundle", //$NON-NLS-1$
      new Class[] {long.class, InputStream.class});
  private static final MethodSignature UNINSTALL = bid("uninstallBundle"); //$NON-NLS-1$
  private static final MethodSignature RESOLVE = bid("resolveBundle"); //$NON-NLS-1$
  private static final MethodSignature GET_REGISTERED = bid("getRegisteredServices"); //$NON-NLS-1$
  private static final MethodSignature GET_IN_USE = bid("getServicesInUse"); //$NON-NLS-1$
  private static final MethodSignature GET_FRAGMENTS = bid("getFragments"); //$NON-NLS-1$
  private static final MethodSignature GET_HOSTS = bid("getHosts"); //$NON-NLS-1$
  /**
   * Built with false as a third argument, unlike the others; getResource reads its reply as a
   * RemoteObject.
   */
  private static final MethodSignature GET_RESOURCE = new MethodSignature("getBundleResource", //$NON-NLS-1$
      new Class[] {long.class, String.class}, false);

  private final DeploymentManagerImpl manager;
  private final long id;

  /**
   * The constructor does not contact the device, so an id that is not installed shows up only on
   * the first call.
   */
  RemoteBundleImpl(DeploymentManagerImpl manager, long id) {
    this.manager = manager;
    this.id = id;
  }

  public long getBundleId() {
    return id;
  }

  public String getSymbolicName() throws IAgentException {
    return (String) call(GET_SYMBOLIC_NAME);
  }

  public String getVersion() throws IAgentException {
    return (String) call(GET_VERSION);
  }

  public Dictionary getHeaders(String locale) throws IAgentException {
    // Calls with arguments beyond the id go straight to manager.call, since the call helper passes
    // only the id.
    return (Dictionary) manager.call(GET_HEADERS, Long.valueOf(id), locale);
  }

  public String getHeader(String name, String locale) throws IAgentException {
    return (String) manager.call(GET_HEADER, Long.valueOf(id), name, locale);
  }

  /**
   * @return signer DN to the DNs of its certificate chain
   */
  public Dictionary getSignerCertificates() throws IAgentException {
    return (Dictionary) call(GET_SIGNERS);
  }

  public boolean isSignerTrusted() throws IAgentException {
    return ((Boolean) call(IS_SIGNER_TRUSTED)).booleanValue();
  }

  public boolean isBundleSigned() throws IAgentException {
    return ((Boolean) call(IS_SIGNED)).booleanValue();
  }

  public String getLocation() throws IAgentException {
    return (String) call(GET_LOCATION);
  }

  public int getState() throws IAgentException {
    return ((Integer) call(GET_STATE)).intValue();
  }

  public void start(int options) throws IAgentException {
    manager.call(START, Long.valueOf(id), Integer.valueOf(options));
  }

  public void stop(int options) throws IAgentException {
    manager.call(STOP, Long.valueOf(id), Integer.valueOf(options));
  }

  public void update(InputStream inputStream) throws IAgentException {
    manager.call(UPDATE, Long.valueOf(id), inputStream);
  }

  public boolean resolve() throws IAgentException {
    return ((Boolean) call(RESOLVE)).booleanValue();
  }

  public RemoteService[] getRegisteredServices() throws IAgentException {
    // The reply holds one property Dictionary per service, and each becomes a RemoteServiceImpl
    // bound to the service manager.
    return manager.services().services((Dictionary[]) call(GET_REGISTERED));
  }

  public RemoteService[] getServicesInUse() throws IAgentException {
    return manager.services().services((Dictionary[]) call(GET_IN_USE));
  }

  public int getType() throws IAgentException {
    return ((Integer) call(GET_TYPE)).intValue();
  }

  public RemoteBundle[] getFragments() throws IAgentException {
    // The reply is an array of bundle ids that the manager turns into bundle handles.
    return manager.bundles((long[]) call(GET_FRAGMENTS));
  }

  public RemoteBundle[] getHosts() throws IAgentException {
    return manager.bundles((long[]) call(GET_HOSTS));
  }

  public long getLastModified() throws IAgentException {
    return ((Long) call(GET_LAST_MODIFIED)).longValue();
  }

  public int getBundleStartLevel() throws IAgentException {
    return ((Integer) call(GET_START_LEVEL)).intValue();
  }

  /**
   * @return the resource read from the device, or <code>null</code> if the bundle has none
   */
  public InputStream getResource(String name) throws IAgentException {
    // A null reply means the bundle has no such resource.
    RemoteObject stream = (RemoteObject) manager.call(GET_RESOURCE, Long.valueOf(id), name);
    return stream != null ? new RemoteReader(stream) : null;
  }

  public void refreshPackages() throws IAgentException {
    // Uses the manager's shared signature with an array holding just this bundle's id; the cast
    // passes the array as one argument.
    manager.call(DeploymentManagerImpl.REFRESH_PACKAGES, (Object) new long[] {id});
  }

  public void uninstall(Dictionary options) throws IAgentException {
    call(UNINSTALL);
  }

  /**
   * Handles are equal only when they share the same manager instance and id; hashCode uses the id
   * alone, which stays consistent with this.
   */
  public boolean equals(Object other) {
    return other instanceof RemoteBundleImpl && ((RemoteBundleImpl) other).manager == manager
        && ((RemoteBundleImpl) other).id == id;
  }

  public int hashCode() {
    return Long.hashCode(id);
  }

  public String toString() {
    return "RemoteBundle[" + id + ']'; //$NON-NLS-1$
  }

  /**
   * Sends a signature whose sole argument is this bundle's id.
   */
  private Object call(MethodSignature method) throws IAgentException {
    return manager.call(method, Long.valueOf(id));
  }

  /**
   * Builds a signature whose parameters are MethodSignature.BID_ARGS.
   */
  private static MethodSignature bid(String name) {
    return new MethodSignature(name, MethodSignature.BID_ARGS);
  }

}
