/*
 * Gives the quick outline's labels and icons, using the content provider's current manifest to
 * tell a top-level simple header from a component of a composite one. Icons for components come
 * from the plug-in's shared label provider, which this instance connects to when built and
 * disconnects from in dispose.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import com.zalnoren.tools.builder.core.subsystem.model.CompositeManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.ISubsystemManifest;
import com.zalnoren.tools.builder.core.subsystem.model.ManifestHeader;
import com.zalnoren.tools.builder.core.subsystem.model.SimpleManifestHeader;
import com.zalnoren.tools.builder.ui.internal.Activator;
import com.zalnoren.tools.builder.ui.internal.CommonLabelProvider;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.pde.internal.ui.PDEPluginImages;
import org.eclipse.swt.graphics.Image;

final class OutlineLabelProvider extends LabelProvider {

  private final OutlineContentProvider contentProvider;

  private final CommonLabelProvider lProvider;

  public OutlineLabelProvider(OutlineContentProvider contentProvider) {
    lProvider = Activator.getDefault().getLabelProvider();
    lProvider.connect(this);
    this.contentProvider = contentProvider;
  }

  public Image getImage(Object element) {
    if (element instanceof CompositeManifestHeader) {
      return lProvider.get(PDEPluginImages.DESC_BUILD_VAR_OBJ);
    } else if (element instanceof SimpleManifestHeader) {
      Image img = null;
      String headerName = ((SimpleManifestHeader) element).getName();
      ISubsystemManifest man = contentProvider.getInput();
      ManifestHeader parent = man.getRawHeader(headerName);
      // Only components get a specific image from the shared provider; top-level simple headers,
      // and components it has no image for, fall back to the generic icon.
      if (parent instanceof CompositeManifestHeader) {
        img = this.lProvider.getImage(element);
      }
      return img == null ? lProvider.get(PDEPluginImages.DESC_BUILD_VAR_OBJ) : img;
    } else {
      return null;
    }
  }

  public String getText(Object element) {
    if (element instanceof CompositeManifestHeader) {
      return ((CompositeManifestHeader) element).getName();
    } else if (element instanceof SimpleManifestHeader) {
      SimpleManifestHeader header = (SimpleManifestHeader) element;
      ISubsystemManifest man = this.contentProvider.getInput();
      ManifestHeader parent = man.getRawHeader(header.getName());
      // A top-level header shows just its name; a component shows its own string form.
      if (header == parent) {
        return header.getName();
      } else {
        return header.toString();
      }
    } else {
      return null;
    }
  }

  /**
   * The disconnect must pair with the connect in the constructor.
   */
  public void dispose() {
    lProvider.disconnect(this);
    super.dispose();
  }
}
