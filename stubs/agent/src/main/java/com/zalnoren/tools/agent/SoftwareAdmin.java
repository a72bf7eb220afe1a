// Stand-in for the iAgent that runs inside the OSGi framework of a device, which is not available (see the class comment).
package com.zalnoren.tools.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent's ext.rpc.RemoteSoftwareAdmin (software components of any type): keeps
 * the installed components with their properties ("component.name", "component.version"...,
 * "component.location" or "component.size" of the content), enabled state and activated instances,
 * and sends "software_component_event" events (type 1 installed ... 7 disabled). A reference of a
 * kind is a component id listed, comma separated, in the property of that name.
 */
final class SoftwareAdmin {

  private static final int UNINSTALLED = -9500;
  private static final int DEACTIVATED = -9501;
  private static final int UNKNOWN = -9599;

  /** A software component. */
  private static final class Component {
    final Hashtable<String, Object> properties = new Hashtable<String, Object>();
    final List<String> instances = new ArrayList<String>();
    boolean enabled = true;
  }

  private final Agent agent;
  private final Map<String, Map<String, Component>> types = new LinkedHashMap<String, Map<String, Component>>();
  private int lastId;

  SoftwareAdmin(Agent agent) {
    this.agent = agent;
  }

  /**
   * @return the types of the installed components
   */
  synchronized String[] getSupportedTypes() {
    return types.keySet().toArray(new String[types.size()]);
  }

  synchronized String[] getComponentIDs(String type) {
    Map<String, Component> components = types.get(type);
    return components == null ? null : components.keySet().toArray(new String[components.size()]);
  }

  String[] getComponents(String type) {
    return getComponentIDs(type);
  }

  synchronized String getComponent(String type, String id) {
    Map<String, Component> components = types.get(type);
    return components != null && components.containsKey(id) ? id : null;
  }

  synchronized Hashtable<String, Object> installComponent(String type, InputStream content, Dictionary<String, Object> props)
      throws IOException {
    return install(type, props, "component.size", Integer.valueOf(content.readAllBytes().length)); //$NON-NLS-1$
  }

  synchronized Hashtable<String, Object> installComponent(String type, String location, Dictionary<String, Object> props) {
    return install(type, props, "component.location", location); //$NON-NLS-1$
  }

  synchronized String getComponentName(String type, String id) {
    return (String) component(type, id).properties.get("component.name"); //$NON-NLS-1$
  }

  synchronized String getComponentDescription(String type, String id) {
    return (String) component(type, id).properties.get("component.description"); //$NON-NLS-1$
  }

  synchronized String getComponentVendor(String type, String id) {
    return (String) component(type, id).properties.get("component.vendor"); //$NON-NLS-1$
  }

  synchronized String getComponentVersion(String type, String id) {
    return (String) component(type, id).properties.get("component.version"); //$NON-NLS-1$
  }

  synchronized Hashtable<String, Object> getComponentProperties(String type, String id) {
    return new Hashtable<String, Object>(component(type, id).properties);
  }

  synchronized Hashtable[] getOutgoingReferences(String type, String id, String kind, Dictionary<String, Object> params) {
    List<Hashtable> found = new ArrayList<Hashtable>();
    List<String> referenced = references(component(type, id), kind);
    for (Map.Entry<String, Map<String, Component>> byType : types.entrySet()) {
      for (String other : byType.getValue().keySet()) {
        if (referenced.contains(other)) {
          found.add(Agent.table("component.software.type", byType.getKey(), "component.id", other)); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
    return found.toArray(new Hashtable[found.size()]);
  }

  synchronized Hashtable[] getIncomingReferences(String type, String id, String kind, Dictionary<String, Object> params) {
    component(type, id);
    List<Hashtable> found = new ArrayList<Hashtable>();
    for (Map.Entry<String, Map<String, Component>> byType : types.entrySet()) {
      for (Map.Entry<String, Component> other : byType.getValue().entrySet()) {
        if (references(other.getValue(), kind).contains(id)) {
          found.add(Agent.table("component.software.type", byType.getKey(), "component.id", other.getKey())); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
    return found.toArray(new Hashtable[found.size()]);
  }

  synchronized Boolean isComponentEnabled(String type, String id) {
    return Boolean.valueOf(component(type, id).enabled);
  }

  synchronized void setComponentEnabled(String type, String id, Boolean enabled) {
    component(type, id).enabled = enabled.booleanValue();
    changed(enabled.booleanValue() ? 6 : 7, type, id);
  }

  synchronized String activateComponent(String type, String id, Dictionary<String, Object> params) {
    Component component = component(type, id);
    if (!component.enabled) {
      throw new Agent.Failure(UNKNOWN, "Component " + id + " is disabled"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    String instance = id + '#' + ++lastId;
    component.instances.add(instance);
    changed(4, type, id);
    return instance;
  }

  synchronized String[] getComponentInstances(String type, String id) {
    List<String> instances = component(type, id).instances;
    return instances.toArray(new String[instances.size()]);
  }

  synchronized String updateComponent(String type, String id, Dictionary<String, Object> params, InputStream content)
      throws IOException {
    return update(type, id, params, "component.size", Integer.valueOf(content.readAllBytes().length)); //$NON-NLS-1$
  }

  synchronized String updateComponent(String type, String id, Dictionary<String, Object> params, String location) {
    return update(type, id, params, "component.location", location); //$NON-NLS-1$
  }

  synchronized void uninstallComponent(String type, String id, Dictionary<String, Object> params) {
    component(type, id);
    types.get(type).remove(id);
    if (types.get(type).isEmpty()) {
      types.remove(type);
    }
    changed(2, type, id);
  }

  synchronized void deactivateComponent(String type, String id, String instance, Dictionary<String, Object> params) {
    if (!component(type, id).instances.remove(instance)) {
      throw new Agent.Failure(DEACTIVATED, "Instance " + instance + " is not active"); //$NON-NLS-1$ //$NON-NLS-2$
    }
    changed(5, type, id);
  }

  private Hashtable<String, Object> install(String type, Dictionary<String, Object> props, String contentKey, Object content) {
    Component component = new Component();
    put(component, props);
    component.properties.put(contentKey, content);
    String id = (String) component.properties.get("component.id"); //$NON-NLS-1$
    if (id == null) {
      id = type + '-' + ++lastId;
    }
    component.properties.put("component.id", id); //$NON-NLS-1$
    component.properties.put("component.software.type", type); //$NON-NLS-1$
    types.computeIfAbsent(type, t -> new LinkedHashMap<String, Component>()).put(id, component);
    changed(1, type, id);
    return Agent.table("component.software.type", type, "component.id", id); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private String update(String type, String id, Dictionary<String, Object> params, String contentKey, Object content) {
    Component component = component(type, id);
    put(component, params);
    component.properties.put(contentKey, content);
    component.properties.put("component.id", id); //$NON-NLS-1$
    changed(3, type, id);
    return id;
  }

  private Component component(String type, String id) {
    Map<String, Component> components = types.get(type);
    Component component = components != null ? components.get(id) : null;
    if (component == null) {
      throw new Agent.Failure(UNINSTALLED, "No component " + id + " of type " + type); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return component;
  }

  private void changed(int eventType, String type, String id) {
    agent.post("software_component_event", Agent.table("type", Integer.valueOf(eventType), //$NON-NLS-1$ //$NON-NLS-2$
        "component.software.type", type, "component.id", id)); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static List<String> references(Component component, String kind) {
    Object value = kind != null ? component.properties.get(kind) : null;
    return value == null ? new ArrayList<String>() : Arrays.asList(value.toString().split("\\s*,\\s*")); //$NON-NLS-1$
  }

  private static void put(Component component, Dictionary<String, Object> props) {
    for (Enumeration<String> keys = props != null ? props.keys() : null; keys != null && keys.hasMoreElements();) {
      String key = keys.nextElement();
      component.properties.put(key, props.get(key));
    }
  }

}
