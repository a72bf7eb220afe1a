/*
 * Keeps a bundle unless some loaded target platform has metadata for a bundle with the same
 * symbolic name that is marked excluded. Bundles without a symbolic name are kept, and so is every
 * bundle when the manager or its info list is missing.
 */
package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.common.TargetPlatformFilter;

import java.util.List;

import org.eclipse.osgi.service.resolver.BundleDescription;

/**
 * Filter out bundles which are marked as excluded.
 */
public final class BundleFilter implements TargetPlatformFilter {

    @Override
    public boolean select(final BundleDescription bundle) {
        String symbolicName = bundle.getSymbolicName();
        if (symbolicName == null) {
            return true;
        }

        TPManager provider = Activator.getPlatformsManager();
        if (provider == null) {
            return true;
        }
        List<TPInfo> tpInfos = provider.getTpInfos();
        if (tpInfos == null) {
            return true;
        }

        for (TPInfo tpInfo : tpInfos) {
            // Matching uses the symbolic name only, so versions are ignored.
            BundleInfo bi = tpInfo.getBundleBySymName(symbolicName);

            if (bi != null && bi.isExcluded()) {
                return false;
            }
        }

        return true;
    }

}
