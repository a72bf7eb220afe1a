package com.zalnoren.tools.tee.delegate;

import com.zalnoren.tools.rlauncher.configuration.Compatibility;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunchSourceLookupDirector;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * This is the implementation of the source lookup director that is used
 * for the source lookup in configuration. It also adds the selected test bundles.
 */
final class JUnitRemoteLaunchSourceLookupDirector extends RemoteLaunchSourceLookupDirector {
  
  /**
   * Extends the parent's list in place with the selected test bundles, so their sources are looked
   * up too. Keys pass through Compatibility conversion first; no selection leaves the list as is.
   */
  @Override
  protected List<String> getBundles(ILaunchConfiguration aConfig) throws CoreException {
    List<String> result = super.getBundles(aConfig);
    List<String> testBundleKeys = aConfig.getAttribute("com.zalnoren.tools.tee.selectedTestBundles", (List)null);
    if (testBundleKeys != null) {
      testBundleKeys = Compatibility.getBundleKeys(testBundleKeys);
      result.addAll(testBundleKeys);
    }
    return result;
  }
  
}
