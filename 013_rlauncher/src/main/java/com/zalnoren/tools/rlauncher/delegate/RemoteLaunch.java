package com.zalnoren.tools.rlauncher.delegate;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.ISourceLocator;

/**
 * A Launch whose reported mode can be replaced after construction.
 */
public final class RemoteLaunch extends Launch {
    private String launchMode;

    /**
     * Constructs a launch on the given configuration in the given mode.
     *
     * @param launchConfiguration configuration being launched
     * @param launchMode run mode
     * @param locator source locator for the launch
     */
    public RemoteLaunch(ILaunchConfiguration launchConfiguration, String launchMode, ISourceLocator locator) {
        super(launchConfiguration, launchMode, locator);
    }

    /**
     * Sets the launch mode.
     *
     * @param launchMode
     */
    public void setLaunchMode(String launchMode) {
        this.launchMode = launchMode;
    }

    /**
     * @see org.eclipse.debug.core.ILaunch#getLaunchMode()
     */
    @Override
    public String getLaunchMode() {
        // Until a non-null mode is set, the mode given to the constructor is reported. Setting
        // null reverts to it.
        return launchMode == null ? super.getLaunchMode() : launchMode;
    }
}
