package com.zalnoren.tools.iagent.client.softcomponents;

import com.zalnoren.tools.iagent.client.event.RemoteEvent;

/**
 * Represents an event which occurs in the software components domain.
 */
public final class RemoteComponentEvent extends RemoteEvent {
    /**
     * A component with a certain ID has been installed on the agent's side.
     * */
    public static final int COMPONENT_INSTALLED   = 1;

    /**
     * The component with a certain ID has been uninstalled on the agent's side.
     * */
    public static final int COMPONENT_UNINSTALLED = 2;

    /**
     * The component/bundle with a certain ID has been updated on the agent's side.
     * */
    public static final int COMPONENT_UPDATED     = 3;

    /**
     * The component/bundle with a certain ID has been activated on the agent's side.
     * */
    public static final int COMPONENT_ACTIVATED   = 4;

    /**
     * The component/bundle with a certain ID has been deactivated on the agent's side.
     * */
    public static final int COMPONENT_DEACTIVATED = 5;

    /**
     * The component/bundle with a certain ID has been enabled on the agent's side.
     * */
    public static final int COMPONENT_ENABLED     = 6;

    /**
     * The component/bundle with a certain ID has been disabled on the agent's side.
     * */
    public static final int COMPONENT_DISABLED    = 7;

    /** Type of the component */
    private final String componentType;

    /** ID of the component */
    private final String componentID;

    /**
     * Creates an instance of this class.
     *
     * @param type the event type.
     * @param componentType component software type.
     * @param componentID id of the component which the event concerns.
     */
    public RemoteComponentEvent(int type, String componentType, String componentID) {
        // The ID goes to the base RemoteEvent constructor and is also kept here, so getComponentID
        // reads only this field.
        super(type, componentID);
        this.componentType = componentType;
        this.componentID = componentID;
    }

    /**
     * Returns the type of the modified component as a string.
     *
     * @return component type.
     */
    public String getComponentType() {
        return componentType;
    }

    /**
     * Returns the ID of the component which the event concerns.
     *
     * @return the component ID.
     */
    public String getComponentID() {
        return componentID;
    }

    /**
     * Converts the remote component event into string.
     *
     * @return event as string specifying the event id and type.
     */
    public String toString() {
        // Produces e.g. "RemoteComponentEvent[componentType=bundle; componentID=12;
        // eventType=COMPONENT_INSTALLED]"; a null type or ID is printed as "null".
        StringBuffer buf = new StringBuffer();
        buf.append("RemoteComponentEvent");
        buf.append("[");
        buf.append("componentType=").append(componentType);
        buf.append("; ");
        buf.append("componentID=").append(componentID);
        buf.append("; ");
        // The event type is shown by name; a code outside 1..7 prints as its number, e.g.
        // UNKNOWN(9).
        buf.append("eventType=").append(convertType(getType()));
        buf.append("]");

        return buf.toString();
    }

    /**
     * Used only by toString. A new COMPONENT_* constant needs a case here, or its events print as
     * UNKNOWN(n).
     */
    private static String convertType(int type) {
        switch (type) {
            case COMPONENT_INSTALLED: return "COMPONENT_INSTALLED";
            case COMPONENT_UNINSTALLED: return "COMPONENT_UNINSTALLED";
            case COMPONENT_UPDATED: return "COMPONENT_UPDATED";
            case COMPONENT_ACTIVATED: return "COMPONENT_ACTIVATED";
            case COMPONENT_DEACTIVATED: return "COMPONENT_DEACTIVATED";
            case COMPONENT_ENABLED: return "COMPONENT_ENABLED";
            case COMPONENT_DISABLED: return "COMPONENT_DISABLED";
            default: return "UNKNOWN(" + type + ")";
        }
    }
}
