package com.zalnoren.tools.builder.generator.components;

import com.zalnoren.tools.builder.internal.model.PlatformModelImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates platform models from operating systems, a processor and an endianness.
 */
public final class PlatformModelFactory {

  private PlatformModelFactory() {
  }

  /**
   * A <code>null</code> operating system leaves the OS list unset (any OS).
   */
  public static PlatformModelImpl getModel(Os os, Cpu cpu, String endian) {
    List<Os> osList = null;
    if (os != null) {
      osList = new ArrayList<Os>(1);
      osList.add(os);
    }
    return getModel(osList, cpu, endian);
  }

  /**
   * A <code>null</code> or empty list leaves the OS list unset, a <code>null</code> processor
   * leaves the processor unset.
   */
  public static PlatformModelImpl getModel(List<Os> osList, Cpu cpu, String endian) {
    PlatformModelImpl model = new PlatformModelImpl();
    if (osList != null && !osList.isEmpty()) {
      model.setOsList(osList);
    }
    if (cpu != null) {
      model.setCpu(cpu);
    }
    if (endian != null) {
      model.setEndinannes(endian);
    }
    return model;
  }
}
