/*
 * Fills the unset activation policy, start level and boot INI of bundle components from the target
 * platform metadata held by the manager that Activator.getPlatformsManager returns. It also lists
 * the distinct boot INI locations of the workspace's active platform. Both paths read the memento
 * of the workspace target handle and match it against TPInfo.getMementoID. A missing manager, info
 * list or service makes them return quietly without output. initialize and dispose do nothing, so
 * no call order is needed.
 */
package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.spi.ComponentModelCustomizer;
import com.zalnoren.tools.builder.spi.ImageBuilderSpi;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.pde.core.target.ITargetHandle;
import org.eclipse.pde.core.target.ITargetPlatformService;

/**
 * This is a component model customizer that fills bundle defaults from the target platform metadata.
 */
public final class BundleComponentCustomizer implements ComponentModelCustomizer {

    @Override
    public void initialize(final ImageBuilderSpi spi, final Map<String, Object> args,
                           final IProgressMonitor monitor) {
        // nothing to perform
    }

    @Override
    public void dispose() {
        // nothing to perform
    }

    @Override
    public void initializeComponent(final ComponentModel component, final ImageDescriptionModel model) {
        final TPManager provider = Activator.getPlatformsManager();
        if (provider == null) {
            return;
        }

        final List<TPInfo> tps = provider.getTpInfos();
        if (tps == null) {
            return;
        }

        if (component instanceof BundleModel) {
            BundleModel m = (BundleModel) component;

            // Stays null when there is no service, no workspace target, or the lookup throws; the
            // loop below then stops at the first platform that knows the bundle.
            String wsTpId = null;
            final String symName = m.getSymbolicName();

            try {
                final ITargetPlatformService tpService = provider.getTpService();
                if (tpService != null) {
                    final ITargetHandle target = tpService.getWorkspaceTargetHandle();
                    if (target != null) {
                        wsTpId = target.getMemento();
                    }
                }
            } catch (Exception e) {
            }

            // Platforms are visited in list order up to and including the one whose memento
            // matches the workspace target; for example, with platforms A, B, C and the workspace
            // on B, only A and B are consulted. Each visited platform that has the bundle may fill
            // only the fields still unset.
            for (TPInfo tpInfo : tps) {
                final BundleInfo bi = tpInfo.getBundleBySymName(symName);

                if (bi == null) {
                    continue;
                }
                if (!m.hasActivationPolicy()) {
                    m.setActivationPolicy(bi.getActivation());
                }
                if (!m.hasStartLevel()) {
                    m.setStartLevel(bi.getStartLevel());
                }
                if (!m.hasBootIni()) {
                    m.setBootIni(bi.getBootIni());
                }
                // stop at the workspace active target platform, if one is known
                if (wsTpId == null || wsTpId.equals(tpInfo.getMementoID())) {
                    break;
                }
            }
        }
    }

    public List<String> getBootInis() {
        TPManager provider = Activator.getPlatformsManager();
        if (provider == null) {
            return Collections.emptyList();
        }
        List<TPInfo> tps = provider.getTpInfos();
        if (tps == null) {
            return Collections.emptyList();
        }

        String wsTpId = null;
        try {
            final ITargetPlatformService tpService = provider.getTpService();
            if (tpService != null) {
                final ITargetHandle target = tpService.getWorkspaceTargetHandle();
                if (target != null) {
                    wsTpId = target.getMemento();
                }
            }
        } catch (Exception e) {
        }
        // Unlike initializeComponent, an unknown workspace target yields no boot INIs at all
        // rather than falling back to the first platform.
        if (wsTpId == null) {
            return Collections.emptyList();
        }

        List<String> bootInis = new ArrayList<String>();

        // There is no break, so every platform sharing the workspace memento contributes its boot
        // INIs.
        for (TPInfo tpInfo : tps) {
            if (!wsTpId.equals(tpInfo.getMementoID())) {
                continue;
            }

            Map<File, List<BundleInfo>> metadata = tpInfo.getMetadata();
            for (List<BundleInfo> locData : metadata.values()) {
                for (BundleInfo bi : locData) {
                    String bootIni = bi.getBootIni();
                    // Skips null locations and keeps each location once, in first-seen order.
                    if (bootIni != null && !bootInis.contains(bootIni)) {
                        bootInis.add(bootIni);
                    }
                }
            }
        }

        return bootInis;
    }
}
