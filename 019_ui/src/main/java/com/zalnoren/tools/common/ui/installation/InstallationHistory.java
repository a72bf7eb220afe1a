package com.zalnoren.tools.common.ui.installation;

import com.zalnoren.tools.common.ui.internal.CommonUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The targets items were last installed to, most recent first, kept in the preferences of this plug-in. The "Install to"
 * menus list these targets first.
 */
public final class InstallationHistory {

  private static final String KEY = "installation.history"; //$NON-NLS-1$
  private static final int MAX_SIZE = 10;

  private static final InstallationHistory DEFAULT = new InstallationHistory();

  /** Entries <processor class>|<target UID>, most recent first; read on first use. */
  private List<String> entries;

  private InstallationHistory() {
  }

  public static InstallationHistory getDefault() {
    return DEFAULT;
  }

  /**
   * Makes the target the most recent one of the processor. Transient targets are not kept.
   */
  public synchronized void promoteHistory(InstallationTarget target, InstallationItemProcessor processor) {
    if (target.isTransient()) {
      return;
    }
    String entry = getEntry(target, processor);
    List<String> list = getEntries();
    list.remove(entry);
    list.add(0, entry);
    while (list.size() > MAX_SIZE) {
      list.remove(list.size() - 1);
    }
  }

  /**
   * Writes the history to the preferences.
   */
  public synchronized void saveHistory() {
    IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(CommonUI.PLUGIN_ID);
    prefs.put(KEY, String.join("\n", getEntries())); //$NON-NLS-1$
    try {
      prefs.flush();
    } catch (BackingStoreException e) {
      CommonUI.log(CommonUI.newStatus(org.eclipse.core.runtime.IStatus.ERROR, e.getMessage(), e));
    }
  }

  /**
   * @return the targets of the processor, those in the history first, most recent first
   */
  synchronized List<InstallationTarget> sortTargets(InstallationItemProcessor processor, InstallationTarget[] targets) {
    List<InstallationTarget> recent = new ArrayList<InstallationTarget>();
    List<InstallationTarget> others = new ArrayList<InstallationTarget>();
    List<String> list = getEntries();
    for (InstallationTarget target : targets) {
      (list.contains(getEntry(target, processor)) ? recent : others).add(target);
    }
    recent.sort((a, b) -> list.indexOf(getEntry(a, processor)) - list.indexOf(getEntry(b, processor)));
    recent.addAll(others);
    return recent;
  }

  private List<String> getEntries() {
    if (entries == null) {
      String value = InstanceScope.INSTANCE.getNode(CommonUI.PLUGIN_ID).get(KEY, ""); //$NON-NLS-1$
      entries = new ArrayList<String>();
      if (value.length() > 0) {
        entries.addAll(Arrays.asList(value.split("\n"))); //$NON-NLS-1$
      }
    }
    return entries;
  }

  private static String getEntry(InstallationTarget target, InstallationItemProcessor processor) {
    return processor.getClass().getName() + '|' + target.getUID();
  }
}
