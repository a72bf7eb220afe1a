/*
 * Represents one activated instance of a remote component on the client side, holding the owning
 * manager, the component wrapper and the instance id it was created with. Deactivation sends the
 * component's type and id, the instance id and the caller's parameters to the manager's remote
 * admin. An Error result is turned into a RemoteComponentException through the manager's shared
 * processError mapping.
 */
package com.zalnoren.tools.iagent.client.softcomponents.internal;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponent;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentException;
import com.zalnoren.tools.iagent.client.softcomponents.RemoteComponentInstance;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.Dictionary;

public class RemoteComponentInstanceImpl implements RemoteComponentInstance {

    /**
     * Names the remote deactivateComponent call; the argument order of type, component id,
     * instance id and params must match the array built in deactivate.
     */
    private final MethodSignature methodDeactivateComponent = new MethodSignature("deactivateComponent",
        new Class[] {String.class, String.class, String.class, Dictionary.class});

    private final SoftwareComponentsManagerImpl softManager;
    private final RemoteComponent component;
    private final String instanceId;

    public RemoteComponentInstanceImpl(SoftwareComponentsManagerImpl componentManager,
                                       RemoteComponent component, String id) {
        // All three values are required because deactivate reads each of them; failing here keeps
        // a null from surfacing later inside the remote call.
        if (componentManager == null) {
            throw new NullPointerException("Non-null softManager expected");
        }

        if (component == null) {
            throw new NullPointerException("Non-null component expected");
        }

        if (id == null) {
            throw new NullPointerException("Non-null instanceId expected");
        }

        this.softManager = componentManager;
        this.component = component;
        this.instanceId = id;
    }

    public void deactivate(Dictionary arg) throws IAgentException, RemoteComponentException {
        Object error = methodDeactivateComponent.call(softManager.getRemoteAdmin(),
                             new Object[] {component.getType(),
                                           component.getId(),
                                           instanceId, arg});
        // Any result other than an Error counts as success; processError throws on every path, so
        // an Error never lets deactivate return normally.
        if (error instanceof com.zalnoren.tools.iagent.Error) {
            com.zalnoren.tools.iagent.Error err = (com.zalnoren.tools.iagent.Error) error;
            info("[deactivate] Component deactivation failed: " + err);
            SoftwareComponentsManagerImpl.processError(err);
        }
    }

    public RemoteComponent getComponent() {
        return component;
    }

    public String getInstanceId() {
        return instanceId;
    }

    private void info(String msg) {
        DebugUtils.info(this, msg);
    }
}
