package com.zalnoren.tools.osgimanagement.model;

import com.zalnoren.tools.osgimanagement.internal.FrameworksRoot;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;

/**
 * A node of the frameworks tree: the frameworks, their bundles and the nodes that content-type model
 * providers add. Changes are reported to the root of the tree, which hands them to the view. Nodes are adaptable, as
 * the property pages of the workbench need.
 */
public class Model extends PlatformObject {

  private String name;
  private Model parent;
  private final List<Model> children = new ArrayList<Model>();

  public Model(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Model getParent() {
    return parent;
  }

  public Model[] getChildren() {
    synchronized (children) {
      return children.toArray(new Model[children.size()]);
    }
  }

  /**
   * Adds a child; an element that already is a child of this node is not added again.
   */
  public void addElement(Model element) {
    synchronized (children) {
      if (element == null || children.contains(element)) {
        return;
      }
      children.add(element);
    }
    element.parent = this;
    updateElement();
  }

  public void removeElement(Model element) {
    synchronized (children) {
      if (!children.remove(element)) {
        return;
      }
    }
    element.parent = null;
    updateElement();
  }

  /**
   * Shows the current state of this node and its children in the tree.
   */
  public void updateElement() {
    Model root = this;
    while (root.parent != null) {
      root = root.parent;
    }
    if (root instanceof FrameworksRoot) {
      ((FrameworksRoot) root).fireChanged(this);
    }
  }

  /**
   * @return the framework this node belongs to, or <code>null</code>
   */
  public Framework findFramework() {
    Model model = this;
    while (model != null && !(model instanceof Framework)) {
      model = model.parent;
    }
    return (Framework) model;
  }

  public String toString() {
    return name;
  }
}
