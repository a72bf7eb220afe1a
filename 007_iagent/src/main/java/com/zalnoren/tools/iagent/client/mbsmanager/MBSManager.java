package com.zalnoren.tools.iagent.client.mbsmanager;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.util.Map;

/**
 * Controls MBS Server runtimes on the managed device. createRuntime takes a map keyed by the
 * RUNTIME_* constants. The RUNTIME_TARGET_TYPE value should be one of the MBSRuntime target type
 * constants. RUNTIME_ARGS is one string, and nested parts are quoted to keep their spaces.
 * RUNTIME_PROPERTIES override entries of the same name from the framework configuration.
 * RUNTIME_ENVIRONMENT names and values are ASCII strings. For startRuntime, a timeout of -1 starts
 * at once, 0 selects the standard timeout, and if the timeout expires the runtime is not started.
 * For stopRuntime, the stop command is sent even when the timeout expires. getRunningRuntime
 * returns null when no runtime is running, and MBSManagerSupport relies on it as a probe call.
 * Starting a runtime that is already started, or stopping when none was started, throws
 * IAgentException.
 */
public interface MBSManager {

    /**
     * The type of runtime to be created. This should be a string with one
     * of the values in <code>MBSRuntime</code>.
     */
    String RUNTIME_TARGET_TYPE = "runtime.target.type";

    /**
     * The mode of the new runtime (execute or debug).
     */
    String RUNTIME_MODE = "runtime.mode";

    /**
     * The arguments that have to be passed to the MBS Server. The value
     * should be one single string of arguments. If some of the arguments should
     * be nested inside (e.g. to preserve spaces), the nested parts should be
     * properly quoted. This property could be used both to pass framework
     * arguments to OSGi Server and to specify different than default OSGi
     * Framework. If both 'framework arguments' and 'other framework class name'
     * are specified, the last one will be used.
     */
    String RUNTIME_ARGS = "runtime.args";

    /**
     * The configuration properties for the runtime (proprietary startup
     * properties, initial start bundles, etc.). These should override the
     * configuration properties with matching names from the configurations
     * specified by the <i>framework configuration</i> and
     * <i>framework configuration file</i> parameters. If the framework
     * would initialize a configuration cache, not the configuration that is
     * specified with this property, but this updated configuration cache will
     * be loaded during its restart.
     */
    String RUNTIME_PROPERTIES = "runtime.props";

    /**
     * The name/value pairs to be set as runtime environment variables. Both
     * names and values should be string with ASCII encoding.
     */
    String RUNTIME_ENVIRONMENT = "runtime.env";

    /** The working directory of the runtime. */
    String RUNTIME_WORKING_DIR = "runtime.working.dir";

    /** The full path to the runtime executable. */
    String RUNTIME_EXECUTABLE = "runtime.executable";

    /**
     * Creates new <code>{@link MBSRuntime}</code> with specified properties.
     * 
     * @param props a key-value pairs for starting OSGi Platform in running
     *            mode. See <code>MBSRuntime</code>
     * @return an instance of <code>MBSRuntime</code>
     * @throws IAgentException if runtime with specified properties cannot be
     *             constructed.
     */
    MBSRuntime createRuntime(Map props) throws IAgentException;

    /**
     * Starts specified <code>{@link MBSRuntime}</code> on
     * managed device with some specified settings for uninstalling the running
     * Server.
     * 
     * @param runtime <code>MBSRuntime</code> that should be started.
     * @param timeout time out for uninstalling running runtime. If the timeout
     *            expires, the runtime is not started. If -1,
     *            runtime is instantly started. If 0, a timeout of standard is
     *            set.
     * @throws IAgentException if this runtime has been already started or an
     *             invocation exception has been caught.
     */
    void startRuntime(MBSRuntime runtime, long timeout) throws
                                                            IAgentException;

    /**
     * Stops running Server on managed device with some specified settings for
     * uninstalling this Server.
     * 
     * @param uninstallTimeout time out for uninstalling Server. It the timeout
     *            expires, the application server is not stopped but Agent will
     *            anyway send the stop command and the Server will be
     *            uninstalled at some time (after some greater timeout). The
     *            string semantics for stopping the Server are the same as for
     *            the Value parameter in <code>get/setCachedProperties</code>
     *            methods. If the properties are not initialized, the timeout
     *            (if not -1) is interpreted as string value.
     * @throws IAgentException if Server has not been started or an invocation
     *             exception has been caught.
     */
    void stopRuntime(long uninstallTimeout) throws IAgentException;

    /**
     * Returns currently running Server if any.
     * 
     * @return currently running <code>MBSRuntime</code> or <code>null</code>
     *         if no one runtime is running.
     * 
     * @throws IAgentException
     */
    MBSRuntime getRunningRuntime() throws IAgentException;

    /**
     * Returns an array of all MBSRuntimes.
     * 
     * @return all <code>MBSRuntime</code>s.
     * 
     * @throws IAgentException if an invocation exception has been caught.
     */
    MBSRuntime[] getRuntimes() throws IAgentException;
}
