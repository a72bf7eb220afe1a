package com.zalnoren.tools.builder.generator.components;

import java.util.Arrays;
import java.util.List;

/**
 * A processor as named in OSGi native code clauses (<code>processor</code>). Each value is a
 * single shared instance, compared with <code>==</code>; <code>toString()</code> is the name.
 */
public final class Cpu {

  /** Any processor. */
  public static final Cpu COMMON = new Cpu("common", false); //$NON-NLS-1$

  /** The emulator target. */
  public static final Cpu EMULATOR = new Cpu("emulator", false); //$NON-NLS-1$

  public static final Cpu X86 = new Cpu("x86", false, "pentium", "i386", "i486", "i586", "i686"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

  public static final Cpu X86_64 = new Cpu("x86_64", false, "x86-64", "amd64", "em64t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

  public static final Cpu ARM = new Cpu("arm", true, "armv4", "armv5", "armv7", "armel", "armhf"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

  public static final Cpu AARCH64 = new Cpu("aarch64", false, "arm64"); //$NON-NLS-1$ //$NON-NLS-2$

  public static final Cpu MIPS = new Cpu("mips", true, "mipsel"); //$NON-NLS-1$ //$NON-NLS-2$

  public static final Cpu PPC = new Cpu("ppc", true, "powerpc", "power"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

  public static final Cpu SH4 = new Cpu("sh4", true); //$NON-NLS-1$

  public static final Cpu SPARC = new Cpu("sparc", false); //$NON-NLS-1$

  private static final List<Cpu> ALL = Arrays.asList(COMMON, EMULATOR, X86, X86_64, ARM, AARCH64, MIPS, PPC, SH4, SPARC);

  /** The canonical name. */
  public final String name;

  /** Whether the processor runs in either byte order, so the endianness must be matched too. */
  private final boolean unknownEndian;

  private final String[] aliases;

  private Cpu(String name, boolean unknownEndian, String... aliases) {
    this.name = name;
    this.unknownEndian = unknownEndian;
    this.aliases = aliases;
  }

  /**
   * Returns the processor of the given name or alias (case ignored), or <code>null</code> if it
   * is unknown.
   */
  public static Cpu getCpu(String value) {
    if (value == null) {
      return null;
    }
    String v = value.trim();
    for (Cpu cpu : ALL) {
      if (cpu.name.equalsIgnoreCase(v)) {
        return cpu;
      }
      for (String alias : cpu.aliases) {
        if (alias.equalsIgnoreCase(v)) {
          return cpu;
        }
      }
    }
    return null;
  }

  /**
   * @return <code>true</code> if the processor may run big or little endian
   */
  public boolean isUnknownEndian() {
    return unknownEndian;
  }

  @Override
  public String toString() {
    return name;
  }
}
