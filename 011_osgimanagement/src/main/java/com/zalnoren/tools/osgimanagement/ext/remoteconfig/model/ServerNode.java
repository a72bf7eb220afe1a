/*
 * Tree model node that holds a remote configuration Server and a connection flag; the flag starts
 * false and changes only through setConnectionState.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig.model;

import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.osgimanagement.model.Model;

/**
 * Represent a OMADM container in the model.
 */
public final class ServerNode extends Model {

    private Server remoteConfiguration;
    private boolean connected = false;

    public ServerNode(final String name, final Server remoteConfiguration) {
        super(name);
        this.remoteConfiguration = remoteConfiguration;
    }

    public Server getServer() {
        return remoteConfiguration;
    }

    public void setServer(Server server) {
        remoteConfiguration = server;
        // Renames the node after the new server, so its label follows the server; a null server
        // throws here, after the field has already been replaced.
        setName(server.getName());
    }

    public void setConnectionState(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
