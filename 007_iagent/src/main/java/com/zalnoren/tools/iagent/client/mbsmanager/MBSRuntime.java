package com.zalnoren.tools.iagent.client.mbsmanager;

import com.zalnoren.tools.iagent.client.IAgentException;

import java.util.Map;

/**
 * getTargetType returns one of the two constants below, so callers should compare against them
 * rather than retyped literals. getProperties is lazy: the first call goes to the target, and
 * later calls return the cached map.
 */
public interface MBSRuntime {

    /**
     * Target Type for MBS Server. 
     */
    String MBS_TARGET_TYPE = "com.zalnoren.mbs.framework";
    
    /**
     * Target Type for MBS compatible with MBS Server. 
     */
    String COMPATIBLE_TARGET_TYPE = "com.zalnoren.mbs.framework.compatbile";
    
    /**
     * The Runtime Target Type for this MBS Server. This may be one of the
     * values specified in this interface.
     * 
     * @return the Runtime Target Type.
     */
    String getTargetType();

    /**
     * Access mode for the runtime: execute mode or debug mode.
     * 
     * @return the mode of the runtime.
     */
    String getMode();

    /**
     * Gets cached MBS Server properties (properties with which it was
     * created). The content is lazy initialized. If getter has been called
     * and the properties have not been initialized a request will be sent to
     * the target, otherwise a cached content is returned. Thru setters it is
     * possible to update this cache and/or the currently running Server
     * (depending of the current state of this runtime). The properties can
     * contain additional information for the application (state protocol and
     * encrypted runtime passwords).
     * 
     * @return content of properties container
     * 
     * @throws IAgentException if an invocation exception has been caught.
     */
    Map getProperties() throws IAgentException;
}
