package com.zalnoren.tools.common.ui;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Content of a flat tree (or table) whose input is an array or a collection of elements.
 */
public class ArrayTreeContentProvider implements ITreeContentProvider {

  public Object[] getElements(Object inputElement) {
    if (inputElement instanceof Object[]) {
      return (Object[]) inputElement;
    }
    if (inputElement instanceof Collection) {
      return ((Collection<?>) inputElement).toArray();
    }
    return new Object[0];
  }

  public Object[] getChildren(Object parentElement) {
    return new Object[0];
  }

  public Object getParent(Object element) {
    return null;
  }

  public boolean hasChildren(Object element) {
    return false;
  }
}
