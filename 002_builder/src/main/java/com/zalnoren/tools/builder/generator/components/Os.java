package com.zalnoren.tools.builder.generator.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An operating system as named in OSGi native code clauses (<code>osname</code>). Each value is a
 * single shared instance, so values are compared with <code>==</code>. The name is the canonical
 * OSGi name and is what models store; the aliases are the other spellings accepted on input (OSGi
 * aliases, the Java <code>os.name</code> values and the Eclipse <code>osgi.os</code> values).
 */
public final class Os {

  /** Any operating system. */
  public static final Os COMMON = new Os("common", "common"); //$NON-NLS-1$ //$NON-NLS-2$

  /** The emulator target. */
  public static final Os EMULATOR = new Os("emulator", "emulator"); //$NON-NLS-1$ //$NON-NLS-2$

  public static final Os LINUX = new Os("Linux", "Linux"); //$NON-NLS-1$ //$NON-NLS-2$

  public static final Os MACOSX = new Os("MacOSX", "MacOSX", "Mac OS X", "macosx", "Mac OS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

  public static final Os QNX = new Os("QNX", "QNX", "procnto"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN95 = windows("Windows95", "Win95", "Windows 95"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN98 = windows("Windows98", "Win98", "Windows 98"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WINNT = windows("WindowsNT", "WinNT", "Windows NT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN2K = windows("Windows2000", "Win2000", "Windows 2000"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WINXP = windows("WindowsXP", "WinXP", "Windows XP"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN2003 = windows("Windows2003", "Win2003", "Windows 2003", "Windows Server 2003"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  public static final Os WINVISTA = windows("WindowsVista", "WinVista", "Windows Vista"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN7 = windows("Windows7", "Win7", "Windows 7"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN8 = windows("Windows8", "Win8", "Windows 8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN2012 = windows("WindowsServer2012", "Win2012", "Windows Server 2012"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Os WIN_NT_UNKNOWN = windows("WindowsNTUnknown", "Windows NT (unknown)"); //$NON-NLS-1$ //$NON-NLS-2$

  public static final Os WINMOBILE = windows("WindowsCE", "WinCE", "Windows CE", "Windows Mobile"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  private static final List<Os> ALL = Collections.unmodifiableList(Arrays.asList(COMMON, EMULATOR, LINUX, MACOSX, QNX,
      WIN95, WIN98, WINNT, WIN2K, WINXP, WIN2003, WINVISTA, WIN7, WIN8, WIN2012, WIN_NT_UNKNOWN, WINMOBILE));

  /** The OSGi alias "Win32": the desktop Windows versions it names. */
  private static final List<Os> WIN32 = Collections.unmodifiableList(Arrays.asList(WIN95, WIN98, WINNT, WIN2K, WINXP,
      WIN2003, WINVISTA, WIN7));

  /** The canonical name. */
  public final String name;

  /** The family, e.g. "Windows" for every Windows version. */
  public final String family;

  private final String[] aliases;

  private Os(String name, String family, String... aliases) {
    this.name = name;
    this.family = family;
    this.aliases = aliases;
  }

  private static Os windows(String name, String... aliases) {
    return new Os(name, "Windows", aliases); //$NON-NLS-1$
  }

  /**
   * Returns the operating system of the given name or alias (case ignored), or <code>null</code>
   * if it is unknown. The group alias "win32" gives its first member.
   */
  public static Os getOs(String value) {
    List<Os> list = getOsList(value);
    return list == null ? null : list.get(0);
  }

  /**
   * Returns the operating systems the given name or alias stands for (case ignored): one entry,
   * or several for the group alias "win32", or <code>null</code> if the value is unknown.
   */
  public static List<Os> getOsList(String value) {
    if (value == null) {
      return null;
    }
    String v = value.trim();
    if ("win32".equalsIgnoreCase(v)) { //$NON-NLS-1$
      return new ArrayList<Os>(WIN32);
    }
    for (Os os : ALL) {
      if (os.name.equalsIgnoreCase(v)) {
        return new ArrayList<Os>(Collections.singletonList(os));
      }
    }
    for (Os os : ALL) {
      for (String alias : os.aliases) {
        if (alias.equalsIgnoreCase(v)) {
          return new ArrayList<Os>(Collections.singletonList(os));
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return name;
  }
}
