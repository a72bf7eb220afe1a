/*
 * Supplies the quick outline's tree: the manifest's children are its headers in the order of
 * getHeaderNames, and a composite header's children are its components. The manifest from
 * inputChanged is kept so that getParent, and the label provider through getInput, can tell a
 * top-level header from a component of one.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.CompositeManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

final class OutlineContentProvider implements ITreeContentProvider {

  private static final Object[] NO_CHILDREN = new Object[0];

  private ISubsystemManifest man;

  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    this.man = (ISubsystemManifest) newInput;
  }

  public ISubsystemManifest getInput() {
    return this.man;
  }

  public Object[] getElements(Object inputElement) {
    return this.getChildren(inputElement);
  }

  public Object[] getChildren(Object parentElement) {
    if (parentElement instanceof ISubsystemManifest) {
      ISubsystemManifest man = (ISubsystemManifest) parentElement;
      // Names and headers are read while holding the manifest's lock, so code that also
      // synchronizes on it cannot change it between the two reads.
      synchronized (man) {
        String[] headerNames = man.getHeaderNames();
        if (headerNames.length > 0) {
          List<ManifestHeader> headers = new ArrayList<ManifestHeader>(headerNames.length);
          for (int i = 0; i < headerNames.length; i++) {
            ManifestHeader header = man.getRawHeader(headerNames[i]);
            // A name with no raw header is left out rather than shown empty.
            if (header != null) {
              headers.add(header);
            }
          }
          return headers.toArray();
        }
      }
    } else if (parentElement instanceof CompositeManifestHeader) {
      CompositeManifestHeader header = (CompositeManifestHeader) parentElement;
      if (header.getComponentsCount() > 0) {
        return header.getComponents();
      }
    }
    return NO_CHILDREN;
  }

  public Object getParent(Object element) {
    if (element instanceof CompositeManifestHeader) {
      return this.man;
    } else if (element instanceof SimpleManifestHeader) {
      SimpleManifestHeader header = (SimpleManifestHeader) element;
      ManifestHeader parent = man.getRawHeader(header.getName());
      // A simple header is top-level when the manifest's raw header for its name is the very same
      // object; otherwise that raw header is the composite holding it, e.g. a component whose
      // getName is "Import-Package" gets that composite as its parent.
      return parent == header ? this.man : parent;
    }
    return null;
  }

  public boolean hasChildren(Object element) {
    if (element instanceof ISubsystemManifest) {
      final ISubsystemManifest man = (ISubsystemManifest) element;
      if (man.getHeaderCount() > 0) {
        return true;
      }
    } else if (element instanceof CompositeManifestHeader) {
      CompositeManifestHeader header = (CompositeManifestHeader) element;
      if (header.getComponentsCount() > 0) {
        return true;
      }
    } 
    return false; 
  }

  public void dispose() {
    // nothing
  }
}
