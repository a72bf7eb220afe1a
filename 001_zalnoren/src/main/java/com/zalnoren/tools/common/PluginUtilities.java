package com.zalnoren.tools.common;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

/**
 * Helpers for plug-ins: string variables, XML text and file name checks.
 */
public final class PluginUtilities {

  private PluginUtilities() {
  }

  /**
   * @return the platform's string variable manager, or <code>null</code> when the variables plug-in
   *         is not running
   */
  public static IStringVariableManager getStringVariableManager() {
    VariablesPlugin plugin = VariablesPlugin.getDefault();
    return plugin != null ? plugin.getStringVariableManager() : null;
  }

  /**
   * Escapes the characters that XML text and attribute values may not hold as they are.
   * 
   * @param text
   *          the text, may be <code>null</code>
   * @return the escaped text, <code>null</code> for <code>null</code>
   */
  public static String escapeXML(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
      case '&':
        sb.append("&amp;"); //$NON-NLS-1$
        break;
      case '<':
        sb.append("&lt;"); //$NON-NLS-1$
        break;
      case '>':
        sb.append("&gt;"); //$NON-NLS-1$
        break;
      case '"':
        sb.append("&quot;"); //$NON-NLS-1$
        break;
      case '\'':
        sb.append("&apos;"); //$NON-NLS-1$
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Tells whether the text is a path the file system of this OS accepts.
   * 
   * @param path
   *          the path text
   * @return <code>false</code> for <code>null</code>, blank text or characters the OS does not allow
   */
  public static boolean isValidPath(String path) {
    if (path == null || path.trim().length() == 0) {
      return false;
    }
    try {
      Paths.get(path);
      return true;
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /**
   * Tells whether the text is a single file name (no folder part) that the OS accepts.
   * 
   * @param name
   *          the file name
   * @return <code>true</code> for a valid name
   */
  public static boolean isValidFileName(String name) {
    return isValidPath(name) && name.indexOf('/') == -1 && name.indexOf('\\') == -1
        && !".".equals(name) && !"..".equals(name); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
