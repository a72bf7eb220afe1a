package com.zalnoren.tools.iagent.client.event;

import java.util.EventObject;

/**
 * Abstract base class which should be extended by all classes of this package.
 * Intended to simplify internal implementation.
 */
public abstract class RemoteEvent extends EventObject {

    public static final Object NO_SOURCE = new Object();

    private final int type;

    public RemoteEvent(int type, Object source) {
        // EventObject throws on a null source, so NO_SOURCE is used instead and getSource() never
        // returns null.
        super(source != null? source: NO_SOURCE);
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
