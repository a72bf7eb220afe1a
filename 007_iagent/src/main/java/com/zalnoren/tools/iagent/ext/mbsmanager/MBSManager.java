package com.zalnoren.tools.iagent.ext.mbsmanager;

import com.zalnoren.tools.iagent.IAgentException;

import java.util.Map;

/**
 * This interface is responsible for the communications with a runtime on the target device
 * and provides the ability to create, start and stop runtimes.
 */
public interface MBSManager {

    /**
     * Property type, identifying a platform with different implementations of Java APIs,
     * e.g. Java ME/J2SE, etc.
     * <br><br>
     * The value of this property must be a string representing a supported runtime identifier.
     *
     * @see <code>MBSRuntime.getTargetType()</code>
     */
    public static final String RUNTIME_TARGET_TYPE = "runtime.target.type"; //$NON-NLS-1$

    /**
     * Mapped value of this constant in the property set of the <code>MBSRuntime</code> object
     * identifies the runtime mode.
     *
     * @see <code>MBSRuntime.getMode()</code>
     */
    public static final String RUNTIME_MODE = "runtime.mode"; //$NON-NLS-1$

    /**
     * Property type, used for passing run-time arguments.
     * <br><br>
     * The value of this property must be an array of type <code>String</code>.
     */
    public static final String RUNTIME_ARGS = "runtime.args"; //$NON-NLS-1$

    /**
     * The value of this property must be of type <code>Map</code>, containing
     * - key type <code>String</code>
     * - value type <code>String</code>
     * Used for passing additional run-time properties.
     *
     * @see <code>MBSRuntime.getProperties()</code>
     */
    public static final String RUNTIME_PROPERTIES = "runtime.props"; //$NON-NLS-1$

    /**
     * The value of this property must be of type <code>Map</code>, containing
     * - key type <code>String</code>
     * - value type <code>String</code>
     *
     * Specifies the environment variables which will be appended to the current system ones.
     */
    public static final String RUNTIME_ENVIRONMENT = "runtime.env"; //$NON-NLS-1$

    /**
     * The value of this property must be of type <code>String</code>, containing
     * the full path name to the directory where the runtime will work.
     */
    public static final String RUNTIME_WORKING_DIR = "runtime.working.dir"; //$NON-NLS-1$

    /**
     * String value identifying the runtime executable.
     */
    public static final String RUNTIME_EXECUTABLE = "runtime.executable"; //$NON-NLS-1$

    /**
     * Creates a runtime using the specified property set. This method doesn't cause
     * the runtime to start. It only creates the runtime definition.
     *
     * @param properties properties specifying the runtime type and mode
     * @return a <code>MBSRuntime</code> object representing the created runtime
     * @throws IAgentException if problem occurs
     */
    public MBSRuntime createRuntime(Map properties) throws IAgentException;

    /**
     * Starts a runtime, previously created with <code>createRuntime</code>.
     *
     * @param runtime the runtime to start
     * @param timeout timeout for starting the runtime
     * @throws IAgentException if problem occurs
     */
    public void startRuntime(MBSRuntime runtime, long timeout) throws IAgentException;

    /**
     * Stops the currently running runtime.
     *
     * @param timeout timeout for stopping the runtime
     * @throws IAgentException if there's no currently running runtime
     */
    public void stopRuntime(long timeout) throws IAgentException;

    /**
     * Returns the runtime which is currently running on the target.
     *
     * @return a <code>MBSRuntime</code> object representing the runtime
     * @throws IAgentException if there's no currently running runtime
     */
    public MBSRuntime getRunningRuntime() throws IAgentException;

    /**
     * Returns an array of available runtimes on the target
     *
     * @return a array of <code>MBSRuntime</code> objects
     * @throws IAgentException if problem occurs
     */
    public MBSRuntime[] getRuntimes() throws IAgentException;
}
