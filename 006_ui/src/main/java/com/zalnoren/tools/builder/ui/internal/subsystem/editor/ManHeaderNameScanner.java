package com.zalnoren.tools.builder.ui.internal.subsystem.editor;

import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.pde.internal.ui.editor.text.IColorManager;
import org.eclipse.pde.internal.ui.editor.text.IPDEColorConstants;

/**
 * Colours header names: the headers of subsystem and deployment manifests in the PDE colour of
 * OSGi headers, any other name in the colour of header keys.
 */
@SuppressWarnings("restriction")
final class ManHeaderNameScanner extends ManScanner {

  /** The header names known to subsystem and deployment manifests. */
  static final String[] HEADERS = {
      "Deployed-Content", "Deployment-ManifestVersion", "Export-Package", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Import-Package", "Manifest-Version", "Preferred-Provider", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Provision-Resource", "Require-Bundle", "Subsystem-Category", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Subsystem-ContactAddress", "Subsystem-Content", "Subsystem-Copyright", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Subsystem-Description", "Subsystem-DocURL", "Subsystem-ExportService", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Subsystem-Icon", "Subsystem-ImportService", "Subsystem-Localization", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Subsystem-ManifestVersion", "Subsystem-Name", "Subsystem-SymbolicName", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      "Subsystem-Type", "Subsystem-Vendor", "Subsystem-Version" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  };

  private final Token keyToken;

  private final Token osgiToken;

  public ManHeaderNameScanner(IColorManager manager) {
    super(manager);
    keyToken = new Token(textAttribute(IPDEColorConstants.P_HEADER_KEY));
    osgiToken = new Token(textAttribute(IPDEColorConstants.P_HEADER_OSGI));
    WordRule rule = new WordRule(new IWordDetector() {
      public boolean isWordStart(char c) {
        return Character.isLetterOrDigit(c);
      }

      public boolean isWordPart(char c) {
        return c != ':' && !Character.isWhitespace(c);
      }
    }, keyToken);
    for (String header : HEADERS) {
      rule.addWord(header, osgiToken);
    }
    setRules(new IRule[] { rule, new WhitespaceRule(Character::isWhitespace) });
    setDefaultReturnToken(keyToken);
  }

  boolean isTextProperty(PropertyChangeEvent event) {
    return event.getProperty().startsWith(IPDEColorConstants.P_HEADER_KEY)
        || event.getProperty().startsWith(IPDEColorConstants.P_HEADER_OSGI);
  }

  Token getTokenToUpdate(PropertyChangeEvent event) {
    return event.getProperty().startsWith(IPDEColorConstants.P_HEADER_OSGI) ? osgiToken : keyToken;
  }
}
