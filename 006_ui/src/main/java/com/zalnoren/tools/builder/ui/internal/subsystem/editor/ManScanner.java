/*
 * Base for the editor's rule-based scanners, keeping the colors and bold/italic flags of their
 * tokens in step with the PDE preference store. The constructor subscribes to that store and
 * dispose unsubscribes, so every instance must be disposed. Subclasses choose which properties
 * concern them and which token each one changes. propertyChange then rebuilds that token's
 * TextAttribute and asks the viewer given through setSourceViewer to redraw.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.pde.internal.ui.PDEPlugin;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

abstract class ManScanner extends BufferedRuleBasedScanner implements IPropertyChangeListener {

  private final IColorManager mgr;

  /**
   * Null until setSourceViewer is called and again after dispose; while it is null, tokens still
   * change but nothing is redrawn.
   */
  private ISourceViewer viewer;

  public ManScanner(IColorManager mgr) {
    this.mgr = mgr;
    IPreferenceStore store = PDEPlugin.getDefault().getPreferenceStore();
    store.addPropertyChangeListener(this);
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (this.isTextProperty(event)) {
      String property = event.getProperty();
      Token token = getTokenToUpdate(event);
      // A key ending in "_bold" or "_italic" flips one style bit; any other text property is taken
      // as a color change.
      if (property.endsWith("_bold")) {
        updateTextStyle(event, token, SWT.BOLD);
        updateSourceViewer();
      } else if (property.endsWith("_italic")) {
        updateTextStyle(event, token, SWT.ITALIC);
        updateSourceViewer();
      } else {
        this.updateTextColor(event, token);
        updateSourceViewer();
      }
    }
  }

  public void dispose() {
    this.viewer = null;
    IPreferenceStore store = PDEPlugin.getDefault().getPreferenceStore();
    store.removePropertyChangeListener(this);
  }

  private void updateSourceViewer() {
    if (this.viewer != null) {
      this.viewer.invalidateTextPresentation();
    }
  }

  void setSourceViewer(ISourceViewer viewer) {
    this.viewer = viewer;
  }

  /**
   * Starting attribute for a token: the color under the key plus the booleans under key+"_bold"
   * and key+"_italic"; the null background keeps the viewer's own.
   */
  TextAttribute textAttribute(String property) {
    int style = SWT.NORMAL;
    Color color = this.mgr.getColor(property);

    IPreferenceStore store = PDEPlugin.getDefault().getPreferenceStore();

    if (store.getBoolean(property + "_bold")) {
      style |= SWT.BOLD;
    }
    if (store.getBoolean(property + "_italic")) {
      style |= SWT.ITALIC;
    }
    return new TextAttribute(color, null, style);
  }

  void updateTextColor(PropertyChangeEvent event, Token token) {
    // The color manager takes the new value first, so that getColor below returns the new color
    // rather than the old one.
    this.mgr.handlePropertyChangeEvent(event);
    TextAttribute attr = (TextAttribute) token.getData();
    token.setData(new TextAttribute(
        this.mgr.getColor(event.getProperty()),
        attr.getBackground(), attr.getStyle()));
  }

  static void updateTextStyle(PropertyChangeEvent event, Token token,
      int fontStyle) {
    if (token == null) {
      return;
    }

    boolean eventValue = false;

    Object value = event.getNewValue();
    if (value instanceof Boolean) {
      eventValue = ((Boolean) value).booleanValue();
    }
    TextAttribute attr = (TextAttribute) token.getData();
    // Example: with style BOLD|ITALIC, fontStyle BOLD and a new value of false, the bits differ
    // and the style becomes ITALIC; a non-Boolean new value counts as false.
    boolean activeValue = (attr.getStyle() & fontStyle) == fontStyle;
    if (activeValue != eventValue) {
      Color fontColor = attr.getForeground();
      Color backColor = attr.getBackground();
      int style = eventValue ? attr.getStyle() | fontStyle
          : attr.getStyle() & ~fontStyle;
      token.setData(new TextAttribute(fontColor, backColor, style));
    }
  }

  abstract boolean isTextProperty(PropertyChangeEvent event);

  abstract Token getTokenToUpdate(PropertyChangeEvent event);
}
