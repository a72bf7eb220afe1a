/*
 * Acts as a client-side handle for one software component on a remote agent, identified by a type
 * and an id that never change after construction. Each operation invokes a method on the manager's
 * remote admin through a prebuilt MethodSignature, always passing type and id first. Remote
 * failures come back as an Error object rather than an exception; each method detects that with
 * instanceof, logs it and hands it to the manager's static processError. Name, description, vendor
 * and version are cached after their first non-null fetch, while every other query goes to the
 * remote side on each call. Reference, instance, activation and update calls return fresh handle
 * objects that share the same manager.
 */
package com.zalnoren.tools.iagent.client.softcomponents.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentException;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentInstance;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * Representation of a remote software component.
 *
 */
public final class RemoteComponentImpl implements RemoteComponent {
  /** Method used to get component name. */
  private final MethodSignature methodGetComponentName;
  /** Method used to get component description. */
  private final MethodSignature methodGetComponentDescription;
  /** Method used to get component vendor. */
  private final MethodSignature methodGetComponentVendor;
  /** Method used to get component version. */
  private final MethodSignature methodGetComponentVersion;
  /** Method used to get component properties. */
  private final MethodSignature methodGetComponentProperties;
  /** Method used to get component incoming references. */
  private final MethodSignature methodGetIncomingReferences;
  /** Method used to get component outgoing references. */
  private final MethodSignature methodGetOutgoingReferences;
  /** Method used to get component state. */
  private final MethodSignature methodIsComponentEnabled;
  /** Method used to set component state. */
  private final MethodSignature methodSetComponentEnabled;
  /** Method used to activate component. */
  private final MethodSignature methodActivateComponent;
  /** Method used to get component instances. */
  private final MethodSignature methodGetComponentInstances;
  /** Method used to update the component. */
  private final MethodSignature methodUpdateComponent;
  /** Method used to update the component from a remote url. */
  private final MethodSignature methodUpdateComponentUrl;
  /** Method used to uninstall the component. */
  private final MethodSignature methodUninstallComponent;

  /** Software components manager's provider. */
  private final SoftwareComponentsManagerImpl softManager;
  /** Component type. */
  private final String type;
  /** Component id. */
  private final String id;
  /** Component name. */
  private String name;
  /** Component description. */
  private String description;
  /** Component vendor. */
  private String vendor;
  /** Component version. */
  private String version;
  
  /**
   * Constructor.
   *
   * @param softManager
   *          Software components manager's provider.
   * @param type
   *          Component's type.
   * @param id
   *          Component's id.
   */
  public RemoteComponentImpl(final SoftwareComponentsManagerImpl softManager,
                             final String type, final String id) {
    // Every signature is built per instance and must match a remote admin method by name and
    // parameter types; all of them start with two String parameters, which receive this
    // component's type and id.
    this.methodGetComponentName = new MethodSignature("getComponentName",
      new Class[] { String.class, String.class });
    this.methodGetComponentDescription = new MethodSignature("getComponentDescription",
      new Class[] { String.class, String.class });
    this.methodGetComponentVendor = new MethodSignature("getComponentVendor",
      new Class[] { String.class, String.class });
    this.methodGetComponentVersion = new MethodSignature("getComponentVersion",
      new Class[] { String.class, String.class });
    this.methodGetComponentProperties = new MethodSignature("getComponentProperties",
      new Class[] { String.class, String.class });
    // The reference lookups take two more parameters after type and id: a relationship type string
    // and a Dictionary of relationship parameters, both passed through from the caller unchanged.
    this.methodGetIncomingReferences = new MethodSignature("getIncomingReferences",
      new Class[] { String.class, String.class, String.class,
                    Dictionary.class });
    this.methodGetOutgoingReferences = new MethodSignature("getOutgoingReferences",
      new Class[] { String.class, String.class, String.class,
                    Dictionary.class });
    this.methodIsComponentEnabled = new MethodSignature("isComponentEnabled",
      new Class[] { String.class, String.class });
    // The flag is declared as the Boolean wrapper because arguments travel in an Object array, so
    // setEnabled boxes its primitive before the call.
    this.methodSetComponentEnabled = new MethodSignature("setComponentEnabled",
      new Class[] { String.class, String.class, Boolean.class });
    this.methodActivateComponent = new MethodSignature("activateComponent",
      new Class[] { String.class, String.class, Dictionary.class });
    this.methodGetComponentInstances = new MethodSignature("getComponentInstances",
      new Class[] { String.class, String.class });
    // Both update signatures share the remote name updateComponent and differ only in their fourth
    // parameter type, InputStream here and String in the next one, which is what selects the
    // stream or URL overload.
    this.methodUpdateComponent = new MethodSignature("updateComponent",
      new Class[] { String.class, String.class, Dictionary.class, InputStream.class });
    this.methodUpdateComponentUrl = new MethodSignature("updateComponent",
      new Class[] { String.class, String.class, Dictionary.class, String.class });
    this.methodUninstallComponent = new MethodSignature("uninstallComponent",
      new Class[] { String.class, String.class, Dictionary.class });

    // The null checks run after the signatures are built, but before any field that a remote call
    // reads is set. Rejecting a null type or id here lets every later call pass them without
    // checks; it also means a reference dictionary lacking either key makes the reference lookups
    // throw here.
    if (softManager == null) {
      throw new NullPointerException("Non-null softManager expected");
    }
    if (type == null) {
      throw new NullPointerException("Non-null component type expected");
    }
    if (id == null) {
      throw new NullPointerException("Non-null component id expected");
    }
    this.softManager = softManager;
    this.type = type;
    this.id = id;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getType()
   */
  public String getType() {
    return this.type;
  }
  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getId()
   */
  public String getId() {
    return this.id;
  }
  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getName()
   */
  public String getName() throws IAgentException, RemoteComponentException {
    // A null field means "not fetched yet", so the remote call happens only until a non-null value
    // arrives. A null remote result leaves the field null and the next call asks again. The cache
    // is never cleared, so a later remote rename is not seen through this handle.
    if (this.name != null) {
      return this.name;
    }

    // The remote admin is fetched from the manager on every call rather than kept in a field, so a
    // reconnect inside the manager is picked up here.
    Object result = this.methodGetComponentName.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    // Failures arrive as a return value, not as a thrown exception, so the instanceof test is what
    // separates an error from a real name.
    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getName] Getting component name failed: " + error);
      // processError is the manager's shared error handling; when it returns, this method yields
      // null and leaves the cache empty.
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    } else {      
      // The cast assumes the remote side answers with a String on success.
      this.name = (String)result;
      return this.name;
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getDescription()
   */
  public String getDescription() throws IAgentException, RemoteComponentException {
    // Uses the same fetch-once caching and error handling as getName, applied to the description
    // field.
    if (this.description != null) {
      return this.description;
    }

    Object result = this.methodGetComponentDescription.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getDescription] Getting component description failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    } else {
      this.description = (String)result;
      return this.description;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getVendor()
   */
  public String getVendor() throws IAgentException, RemoteComponentException {
    // Uses the same fetch-once caching and error handling as getName, applied to the vendor field.
    if (this.vendor != null) {
      return this.vendor;
    }

    Object result = this.methodGetComponentVendor.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getVendor] Getting component vendor failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    } else {
      this.vendor = (String)result;
      return this.vendor;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getVersion()
   */
  public String getVersion() throws IAgentException, RemoteComponentException {
    // Uses the same fetch-once caching and error handling as getName, applied to the version
    // field.
    if (this.version != null) {
      return this.version;
    }

    Object result = this.methodGetComponentVersion.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getVersion] Getting component version failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    } else {
      this.version = (String)result;
      return this.version;
    }
  }
  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getProperties()
   */
  public Dictionary getProperties() throws IAgentException, RemoteComponentException {
    // Properties are not cached, so every call is a remote round trip and reflects the current
    // remote state.
    Object result = this.methodGetComponentProperties.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getProperties] Getting component properties failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    } else {
      return (Dictionary)result;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getIncomingReferences(java.lang.String, java.util.Dictionary)
   */
  public RemoteComponent[] getIncomingReferences(final String relationshipType, final Dictionary relationshipParams)
      throws IAgentException, RemoteComponentException {
    Object result = this.methodGetIncomingReferences.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, relationshipType, relationshipParams });

    // A null remote result means no references and becomes an empty array. It is tested before the
    // Error check, so callers can tell "none" (empty array) apart from a failure (null return).
    if (result == null) {
      return new RemoteComponent[0];
    }
    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getIncomingReferences] Getting incoming references failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    }

    // Each array element describes one referenced component. Its "component.software.type" and
    // "component.id" entries become a new handle. For example, two dictionaries yield a
    // two-element array in the same order, each handle starting with an empty cache.
    Dictionary[] componentProps = (Dictionary[])result;
    RemoteComponent[] components = new RemoteComponent[componentProps.length];
    for (int i = 0; i < componentProps.length; i++) {
      String compType = (String)componentProps[i].get("component.software.type");
      String compId = (String)componentProps[i].get("component.id");
      components[i] = new RemoteComponentImpl(this.softManager, compType, compId);
    }
    return components;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getOutgoingReferences(java.lang.String, java.util.Dictionary)
   */
  public RemoteComponent[] getOutgoingReferences(final String relationshipType, final Dictionary relationshipParams)
      throws IAgentException, RemoteComponentException {
    Object result = this.methodGetOutgoingReferences.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, relationshipType, relationshipParams });

    // Follows the same steps as getIncomingReferences: null gives an empty array, an Error gives
    // null, and each returned dictionary becomes a new handle.
    if (result == null) {
      return new RemoteComponent[0];
    }
    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[getOutgoingReferences] Getting outgoing references failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      return null;
    }

    Dictionary[] componentProps = (Dictionary[])result;
    RemoteComponent[] components = new RemoteComponent[componentProps.length];
    for (int i = 0; i < componentProps.length; i++) {
      String compType = (String)componentProps[i].get("component.software.type");
      String compId = (String)componentProps[i].get("component.id");
      components[i] = new RemoteComponentImpl(this.softManager, compType, compId);
    }
    return components;
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#isEnabled()
   */
  public boolean isEnabled() throws IAgentException, RemoteComponentException {
    Object result = this.methodIsComponentEnabled.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[isEnabled] Getting component enabled state failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
      // On the error path, false is returned once processError comes back, so that result looks
      // the same as a disabled component.
      return false;
    } else {     
      // On success, the remote side is expected to return a Boolean, which is unboxed here.
      return ((Boolean)result).booleanValue();      
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#setEnabled(boolean)
   */
  public void setEnabled(boolean enabled) throws IAgentException, RemoteComponentException {
    // The flag is boxed to match the Boolean in the signature. On success the remote result is
    // ignored, so the caller gets no confirmation value.
    Object result = this.methodSetComponentEnabled.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, new Boolean(enabled) });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[setEnabled] Setting component enabled state failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#activate(java.util.Dictionary)
   */
  public RemoteComponentInstance activate(final Dictionary startupArgs) throws IAgentException, RemoteComponentException {
    // The startup arguments are forwarded as given; on success, the remote side answers with the
    // id of the newly created instance.
    Object result = this.methodActivateComponent.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, startupArgs });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[activate] Component activation failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
    }
    // The new instance handle is given this component as its owner and the shared manager for its
    // own remote calls.
    String instanceId = (String)result;
    return new RemoteComponentInstanceImpl(this.softManager, this, instanceId);
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#getComponentInstances()
   */
  public RemoteComponentInstance[] getComponentInstances() throws IAgentException, RemoteComponentException {
    Object result = this.methodGetComponentInstances.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id });

    // A null result means the component has no running instances, so an empty array is returned
    // instead of null.
    if (result == null) {
      return new RemoteComponentInstance[0];
    }
    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[RemoteComponentInstance] Get component instances failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
    }

    // Each returned id is wrapped in an instance handle that shares this component as owner. For
    // example, ids {"1","2","3"} give three handles in that order.
    String[] instanceIds = (String[])result;
    RemoteComponentInstance[] instances = new RemoteComponentInstance[instanceIds.length];
    for (int i = 0; i < instanceIds.length; i++) {
      instances[i] = new RemoteComponentInstanceImpl(this.softManager, this, instanceIds[i]);
    }
    return instances;
  }
  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#update(java.util.Dictionary, java.lang.String)
   */
  public RemoteComponent update(final Dictionary parameters, final String url) throws IAgentException, RemoteComponentException {
    // In the URL variant, the remote side receives the location string together with the update
    // parameters.
    Object result = this.methodUpdateComponentUrl.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, parameters, url });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[update] Component update failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
    }
    // The remote side answers with the component's id after the update. The returned handle keeps
    // this type but uses the new id, while this object keeps the old id and any cached name or
    // version.
    String newId = (String)result;
    return new RemoteComponentImpl(this.softManager, this.type, newId);
  }

  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#update(java.util.Dictionary, java.io.InputStream)
   */
  public RemoteComponent update(final Dictionary parameters, final InputStream input) throws IAgentException, RemoteComponentException {
    // The stream variant passes the InputStream inside the argument array, and this method does
    // not close it afterwards.
    Object result = this.methodUpdateComponent.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, parameters, input });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[update] Component update failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
    }
    // As in the URL variant, the result is taken as the new id and wrapped in a fresh handle of
    // the same type.
    String newId = (String)result;
    return new RemoteComponentImpl(this.softManager, this.type, newId);
  }
  
  /*
   * (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent#uninstall(java.util.Dictionary)
   */
  public void uninstall(final Dictionary parameters) throws IAgentException, RemoteComponentException {
    // The uninstall parameters are forwarded as given. The handle itself is not marked as removed,
    // so later calls still target the same type and id.
    Object result = this.methodUninstallComponent.call(this.softManager.getRemoteAdmin(),
      new Object[] { this.type, this.id, parameters });

    if (result instanceof com.zalnoren.tools.iagent.Error) {
      com.zalnoren.tools.iagent.Error error = (com.zalnoren.tools.iagent.Error) result;
      info("[uninstall] Component uninstallation failed: " + error);
      SoftwareComponentsManagerImpl.processError(error);
    }
  }

  /**
   * Log message at INFO level.
   *
   * @param msg
   *          The message.
   */
  private void info(final String msg) {
    // Passes this object as the logging source so messages can be traced to this component handle.
    DebugUtils.info(this, msg);
  }
}
