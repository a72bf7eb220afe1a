/*
 * Maps framework options to script tokens by reading an attribute from FrameworkOptionsComponent
 * objects. Each constant holds the script token, the attribute key and the attribute's default
 * value. scriptValue scans the components in order and returns a token, or null when nothing
 * applies.
 */
package com.zalnoren.tools.builder.generator.postprocessor.impl;

import com.zalnoren.tools.builder.FrameworkOptionsComponent;

import java.util.List;

/**
 * Enumeration helper for the configuration options of the framework.
 */
enum FwOption {
  SECURITY("security", "com.zalnoren.tools.builder.security", false),
  /**
   * Unlike the base scan, this keeps going after a non-default Boolean until it meets the default,
   * so for [FALSE, TRUE] it returns "nolazy".
   */
  LAZY("lazy", "com.zalnoren.tools.builder.lazy", true) {
    String scriptValue(List<FrameworkOptionsComponent> fwopts) {
      String res = null;
      for (FrameworkOptionsComponent cmp : fwopts) {
        Object value = cmp.getAttribute(fwopConst);
        if (defVal.equals(value)) {
          break;
        } else if (value instanceof Boolean) {
          res = "nolazy";
        }
      }
      return res;
    }
  },
  RESMAN("resman", "com.zalnoren.tools.builder.resman", false),
  CERTIFICATES("cert", "com.zalnoren.tools.builder.certs", true) {
    String scriptValue(List<FrameworkOptionsComponent> fwopts) {
      String res = null;
      for (FrameworkOptionsComponent cmp : fwopts) {
        Object value = cmp.getAttribute(fwopConst);
        if (defVal.equals(value)) {
          break;
        } else if (value instanceof Boolean) {
          res = "nocert";
        }
      }
      return res;
    }
  },
  /**
   * Overrides the scan because its default is null, and the base scan calls equals on the default.
   */
  ALL_OPTS("", "com.zalnoren.tools.builder.scriptProps", null) {
    String scriptValue(List<FrameworkOptionsComponent> fwopts) {
      String res = null;
      for (FrameworkOptionsComponent cmp : fwopts) {
        Object value = cmp.getAttribute(fwopConst);
        // Returns the first String value after trimming; a blank value yields null and ends the
        // scan.
        if (value != null && value instanceof String) {
          String tmp = ((String) value).trim();
          res = tmp.length() == 0 ? null : tmp;
          break;
        }
      }
      return res;
    }
  };

  String option, fwopConst;
  Object defVal;

  FwOption(String option, String fwopConst, Object defVal) {
    this.option = option;
    this.fwopConst = fwopConst;
    this.defVal = defVal;
  }

  /**
   * For SECURITY, with components holding [no attribute, TRUE], the first is skipped and TRUE
   * yields "security"; a leading FALSE would end the scan with null.
   */
  String scriptValue(List<FrameworkOptionsComponent> fwopts) {
    String res = null;
    for (FrameworkOptionsComponent cmp : fwopts) {
      Object value = cmp.getAttribute(fwopConst);
      // i.e. a boolean attribute, set to the default value
      if (defVal.equals(value)) {
        break;
      }
      else if (value instanceof Boolean) {
        res = option;
        break;
      }
    }
    return res;
  }
}
