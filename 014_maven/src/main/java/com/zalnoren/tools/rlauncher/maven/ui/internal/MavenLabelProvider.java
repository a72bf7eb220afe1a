/*
 * Supplies a viewer's pom icon and label for MavenBundle elements, labelling each by the part of
 * its name after the first dash; other objects get no image or text.
 */
package com.zalnoren.tools.rlauncher.maven.ui.internal;

import com.zalnoren.tools.maven.ImageHolder;
import com.zalnoren.tools.rlauncher.maven.internal.MavenBundle;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows the bundle name.
 */
public final class MavenLabelProvider extends LabelProvider {

  public Image getImage(Object obj) {
    if (obj instanceof MavenBundle) {
      return ImageHolder.getImage("/icons/obj16/pom.gif");
    }
    return null;
  }

  public String getText(Object obj) {
    if (obj instanceof MavenBundle) {
      MavenBundle pom = (MavenBundle) obj;
      String name = pom.getName();
      if (name == null) {
        return null;
      }
      // With no dash, indexOf gives -1, so the whole name is returned trimmed; for example, "core
      // - utils" gives "utils".
      int index = name.indexOf("-");
      // A dash as the last character returns the name untouched, since substring would otherwise
      // leave an empty label.
      return index == name.length() - 1 ? name : name.substring(index + 1)
          .trim();
    }
    return null;
  }
}
