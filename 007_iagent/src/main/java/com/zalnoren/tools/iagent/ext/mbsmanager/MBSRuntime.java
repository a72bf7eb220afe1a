package com.zalnoren.tools.iagent.ext.mbsmanager;

import com.zalnoren.tools.iagent.IAgentException;

import java.util.Map;

/**
 * This interface represents a single runtime on the target device.
 *
 * @see MBSManager
 * @see MBSManager#createRuntime(java.util.Map)
 * @see MBSManager#startRuntime(MBSRuntime, long)
 * @see MBSManager#getRuntimes()
 * @see MBSManager#getRunningRuntime()
 */
public interface MBSRuntime {

    /**
     * Target type of a regular runtime. COMPATIBLE_TARGET_TYPE begins with this value, so a
     * startsWith test matches both. Compare against these constants rather than retyped literals.
     */
    public static final String MBS_TARGET_TYPE = "com.zalnoren.mbs.framework"; //$NON-NLS-1$

    /**
     * Target type of a compatible runtime.
     */
    public static final String COMPATIBLE_TARGET_TYPE = "com.zalnoren.mbs.framework.compatbile"; //$NON-NLS-1$

    /**
     * Returns the runtime target type.
     *
     * @return <code>String</code> value representing the runtime type
     */
    public String getTargetType();

    /**
     * Returns the current runtime mode.
     *
     * @return <code>String</code> value representing the runtime mode
     */
    public String getMode();

    /**
     * Returns properties passed during the creation of the runtime.
     *
     * @return <code>Map</code> object
     * @throws IAgentException
     */
    public Map getProperties() throws IAgentException;
}
