/*
 * Checks PDEUtils.isMatch against a fake plug-in with id "a.b" and version "1.2.3.qualifier". It
 * covers the perfect, greater-or-equal and equivalent match rules, a null version and a different
 * id. The fake plug-in is a dynamic proxy that plugin() builds.
 */
package com.zalnoren.tools.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.pde.core.plugin.IMatchRules;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.junit.Test;

public class PDEUtilsTest {

  private static IPluginBase plugin(String id, String version) {
    // The proxy answers getId with the id and every other call with the version string, so it only
    // works for callers that ask for String-valued members such as getId and getVersion.
    return (IPluginBase) Proxy.newProxyInstance(IPluginBase.class.getClassLoader(), new Class<?>[] { IPluginBase.class },
        (proxy, method, args) -> "getId".equals(method.getName()) ? id : version); //$NON-NLS-1$
  }

  @Test
  public void versionMatchRules() {
    IPluginBase found = plugin("a.b", "1.2.3.qualifier"); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(PDEUtils.isMatch(found, "a.b", "1.2.3.qualifier", IMatchRules.PERFECT)); //$NON-NLS-1$ //$NON-NLS-2$
    assertFalse(PDEUtils.isMatch(found, "a.b", "1.2.3", IMatchRules.PERFECT)); //$NON-NLS-1$ //$NON-NLS-2$
    assertTrue(PDEUtils.isMatch(found, "a.b", "1.0.0", IMatchRules.GREATER_OR_EQUAL)); //$NON-NLS-1$ //$NON-NLS-2$
    assertFalse(PDEUtils.isMatch(found, "a.b", "1.3.0", IMatchRules.GREATER_OR_EQUAL)); //$NON-NLS-1$ //$NON-NLS-2$
    // Against 1.2.3 the test expects EQUIVALENT to accept 1.2.0 but reject 1.1.0 on the next line.
    assertTrue(PDEUtils.isMatch(found, "a.b", "1.2.0", IMatchRules.EQUIVALENT)); //$NON-NLS-1$ //$NON-NLS-2$
    assertFalse(PDEUtils.isMatch(found, "a.b", "1.1.0", IMatchRules.EQUIVALENT)); //$NON-NLS-1$ //$NON-NLS-2$
    // With a null version the test expects a match on the id alone.
    assertTrue(PDEUtils.isMatch(found, "a.b", null, IMatchRules.PERFECT)); //$NON-NLS-1$
    assertFalse(PDEUtils.isMatch(found, "a.c", "1.2.3.qualifier", IMatchRules.PERFECT)); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
