/*
 * Static helpers for the editor: one wraps the target platform bundles as BundleModel objects, the
 * other derives a display name from a remote bundle's location.
 */
package com.zalnoren.tools.builder.ui.internal.editor;

import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.ui.NLSMessages;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteBundle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.pde.core.plugin.IPluginModelBase;

public final class Utils {

  private Utils() {
    
  }
  
  public static List<BundleModel> getTargetPlatformBundles() {
    IPluginModelBase[] activeBundles = PDEUtils.getTargetPlatfomBundles(true);
    TargetPlatformFilterManager filterManager = TargetPlatformFilterManager.getInstance();
    // Without a filter manager instance the unfiltered array is used.
    if (filterManager != null) {
      activeBundles = filterManager.filter(activeBundles);
    }
    
    List<BundleModel> result = new ArrayList<BundleModel>(activeBundles.length);
    for (IPluginModelBase activeBundle : activeBundles) {
      result.add(ModelFactory.createBundle(activeBundle));
    }
    
    return result;
  }
  
  /**
   * Returns the text after the last '/' or '\'; e.g. "dir/sub\foo.jar" gives "foo.jar". A null
   * location, one with no separator, or one ending in a separator yields the Utils_Unknown
   * message.
   */
  public static String getR3SymbolicName(RemoteBundle rBundle) throws IAgentException {
    String location = rBundle.getLocation();
    if (location != null) {
      int idx1 = location.lastIndexOf('\\');
      int idx2 = location.lastIndexOf('/');
      
      int index = Math.max(idx1, idx2);
      if (index >= 0) {
        location = location.substring(index + 1);
        if (location.length() > 0) {
          return location;
        }
      }
    }
    
    return NLSMessages.Utils_Unknown;
  }
}
