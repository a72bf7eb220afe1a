package com.zalnoren.tools.sdk.targetplatform;

import com.zalnoren.tools.builder.event.ImageBuilderListener;

import java.util.List;

import org.eclipse.pde.core.target.ITargetPlatformService;
import org.osgi.framework.BundleContext;

/**
 * SDK target platform provider that manages the target platform definitions and gives access to
 * the {@link ITargetPlatformService}.
 */
public interface TPManager extends ImageBuilderListener {

    /**
     * Initializes the SDK target platform provider.
     * 
     * @param ctx
     *            - the bundle context
     */
    void init(final BundleContext ctx);

    /**
     * Disposes the target platform provider.
     */
    void dispose();

    /**
     * Returns the target platform infos.
     *
     * @return the target platform infos
     */
    List<TPInfo> getTpInfos();

    /**
     * Returns the {@link ITargetPlatformService}.
     *
     * @return the {@link ITargetPlatformService}
     */
    ITargetPlatformService getTpService();
}
