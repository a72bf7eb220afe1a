/*
 * Splits a header value into tokens coloured by the PDE manifest preferences. An assignment rule
 * matches first, then a name rule that reads identifier-like words and marks the listed attribute
 * and directive names. Any other character falls to the default value token. The two property
 * methods map preference changes onto the three tokens.
 */
package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.pde.internal.ui.editor.text.IPDEColorConstants;

/**
 * Colours header values: the assignments '=' and ':=', the known attribute and directive names,
 * and the rest of the value, in the PDE manifest colours.
 */
@SuppressWarnings("restriction")
final class ManHeaderValueScanner extends ManScanner {

  /** The attribute and directive names of subsystem and deployment manifest headers. */
  static final String[] PARAMETERS = {
      "bundle-version", "cardinality", "deployed-version", "effective", "exclude", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      "filter", "include", "mandatory", "provision-policy", "resolution", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      "specification-version", "start-order", "type", "uses", "version", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      "visibility" //$NON-NLS-1$
  };

  private final Token valueToken;

  private final Token assignmentToken;

  private final Token attributeToken;

  public ManHeaderValueScanner(IColorManager manager) {
    super(manager);
    valueToken = new Token(textAttribute(IPDEColorConstants.P_HEADER_VALUE));
    assignmentToken = new Token(textAttribute(IPDEColorConstants.P_HEADER_ASSIGNMENT));
    attributeToken = new Token(textAttribute(IPDEColorConstants.P_HEADER_ATTRIBUTES));
    // A word starting with ':' or '=' and going on with '=' covers "=" and ":="; a lone ':' also
    // comes out as an assignment, since this rule has no words and answers its default token.
    IRule assignment = new WordRule(new IWordDetector() {
      public boolean isWordStart(char c) {
        return c == ':' || c == '=';
      }

      public boolean isWordPart(char c) {
        return c == '=';
      }
    }, assignmentToken);
    WordRule names = new WordRule(new IWordDetector() {
      public boolean isWordStart(char c) {
        return Character.isJavaIdentifierStart(c);
      }

      public boolean isWordPart(char c) {
        // '-' and '.' belong to words, so "start-order" matches as a whole and "osgi.bundle" is
        // one value word rather than several.
        return c == '-' || c == '.' || Character.isJavaIdentifierPart(c);
      }
    }, valueToken);
    for (String name : PARAMETERS) {
      names.addWord(name, attributeToken);
    }
    setRules(new IRule[] { assignment, names });
    setDefaultReturnToken(valueToken);
  }

  boolean isTextProperty(PropertyChangeEvent event) {
    String property = event.getProperty();
    // startsWith rather than equals, so properties whose key extends one of these constants also
    // count.
    return property.startsWith(IPDEColorConstants.P_HEADER_VALUE)
        || property.startsWith(IPDEColorConstants.P_HEADER_ASSIGNMENT)
        || property.startsWith(IPDEColorConstants.P_HEADER_ATTRIBUTES);
  }

  Token getTokenToUpdate(PropertyChangeEvent event) {
    String property = event.getProperty();
    if (property.startsWith(IPDEColorConstants.P_HEADER_ASSIGNMENT)) {
      return assignmentToken;
    }
    if (property.startsWith(IPDEColorConstants.P_HEADER_ATTRIBUTES)) {
      return attributeToken;
    }
    // Any other property, including those of P_HEADER_VALUE, updates the value token.
    return valueToken;
  }
}
