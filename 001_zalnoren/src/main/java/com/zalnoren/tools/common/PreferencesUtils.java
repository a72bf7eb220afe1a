package com.zalnoren.tools.common;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * A utility class for preferences management.
 */
@SuppressWarnings("restriction")
public final class PreferencesUtils {

  /**
   * Static utility class; it is never instantiated.
   */
  private PreferencesUtils() {};

  /**
   * Returns <em>String</em> value of preference node with given name
   * and node qualifier.
   * @param nodeQualifier the qualifier of the node.
   * @param name the name of <em>String</em> preference node.
   * @return <em>String</em> preference node value or <code>null</code>
   * if value is not defined.
   */
  public static String getString(String nodeQualifier, String name) {
    // The instance node is searched before the default node, so a value set by the user overrides
    // the default; null only when neither node defines the key.
    return Platform.getPreferencesService().get(name, null, getPreferenceNodes(nodeQualifier));
  }

  /**
   * Returns the preference nodes in an ordered list suitable to passing to an <code>IPreferenceService</code> lookup method.
   * List contains two nodes:
   * <ol>
   * 	<li> instance preferences node for the specified qualifier
   *  <li> default preferences node for the specified qualifier
   * </ol>
   * @param nodeQualifier the qualifier of the nodes.
   * @return the preference nodes in an ordered list
   */
  private static IEclipsePreferences[] getPreferenceNodes(
      String nodeQualifier) {
    IEclipsePreferences instanceNode = InstanceScope.INSTANCE.getNode(nodeQualifier);
    IEclipsePreferences defaultNode = DefaultScope.INSTANCE.getNode(nodeQualifier);
    // Order matters: the preferences service returns the value from the first node in this array
    // that holds the key.
    return new IEclipsePreferences[] { instanceNode, defaultNode };
  }

}
