/*
 * Keeps a "Management Servers" subtree of a framework model in step with a remote device's server
 * manager. connect stores the framework and connector, reads the support property and registers
 * for device property changes. If servers are supported, initModel builds a package node holding a
 * device ID node and one ServerNode per server, then listens for server events. serverChanged
 * applies add, update, remove, connect and disconnect events to child nodes, matched by their
 * "$key" server info. devicePropertiesChanged rebuilds or removes the subtree when the support
 * property changes, and disconnect removes the listeners and the node.
 */
package com.zalnoren.tools.osgimanagement.ext.remoteconfig;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.event.RemoteDevicePropertyEvent;
import com.zalnoren.tools.iagent.client.event.RemoteDevicePropertyListener;
import com.zalnoren.tools.iagent.client.remoteconfig.ManagementServerException;
import com.zalnoren.tools.iagent.client.remoteconfig.Server;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManagementEvent;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManagementListener;
import com.zalnoren.tools.iagent.client.remoteconfig.ServerManager;
import com.zalnoren.tools.osgimanagement.ContentTypeModelProvider;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.DeviceNode;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerNode;
import com.zalnoren.tools.osgimanagement.ext.remoteconfig.model.ServerPackageNode;
import com.zalnoren.tools.osgimanagement.model.Framework;
import com.zalnoren.tools.osgimanagement.model.Model;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public final class ServerModelProvider implements ContentTypeModelProvider,	ServerManagementListener,
		RemoteDevicePropertyListener {
	
	private Framework fw; //ref to a framework model, representing an currently connected device
	/**
	 * Parent of the device ID node and the server nodes; null while servers are unsupported and
	 * after disconnect.
	 */
	private ServerPackageNode serversNode;
	
	private DeviceConnector connector;
	
	 //server manager
	private ServerManager manager;
	
	//indicates whether the device connected to the bundle 
	//developer tools supports the Management Servers funcionality
	private volatile boolean supportManagementServers;
	
	/**
	 * Shared by all instances and keyed by connector. connect and property changes record entries,
	 * and disconnect removes them.
	 */
	public final static Dictionary<DeviceConnector, Boolean> supportManagementServersDictionary
			= new Hashtable<DeviceConnector, Boolean>();
	
	/*
	 * Performs initial setup for the models that this content type provides. 
	 */
	public void connect(Framework fw, IProgressMonitor monitor) {
		// The framework is stored even when it has no connector; nothing else happens in that
		// case.
		this.fw = fw;
		connector = fw.getConnector();
		if (connector != null) {
			supportManagementServers = isManagementServersSupported(fw);
			
			//add the current connector as remote device property listener:  	
			supportManagementServersDictionary.put(connector, Boolean.valueOf(supportManagementServers));
			// A failed listener registration is only printed, and the model is still built if
			// servers are supported.
			try {
				connector.addRemoteDevicePropertyListener(this);
			} catch (IAgentException e1) {
				e1.printStackTrace();
			}
			
			if (supportManagementServers) {
				initModel(monitor);
			}
		}		
	}

	/**
	 * fw and connector are nulled here, so a pending add job from devicePropertiesChanged sees
	 * them null and exits without rebuilding.
	 */
	public void disconnect() {		
		supportManagementServers = false;
		if (manager != null) {
			try {
				manager.removeServerManagementListener(this);
			} catch (IAgentException e2) {
				e2.printStackTrace();
			} catch (ManagementServerException e2) {
				e2.printStackTrace();
			}
		}
		
		if (fw != null) {
			if (serversNode != null) {
				// The package node is removed from the framework before the references are
				// dropped.
				fw.removeElement(serversNode);
			}
			fw = null;
		}
		serversNode = null;
		
		//remove the current connector as remote device property listener:
		if (connector != null) {
			supportManagementServersDictionary.remove(connector);
			try {
				connector.removeRemoteDevicePropertyListener(this);
			} catch (IAgentException e1) {
				e1.printStackTrace();
			}
			connector = null;
		}
	}
	
	/*
	 * Method to be used when the switch device/framework view is performed.
	 */
	public Model switchView(int viewType) {
		Model node = null;
		if (supportManagementServers) {
			if (viewType == 0) {
				fw.addElement(serversNode);
				node = serversNode;
			} else if (viewType == 1) {
				fw.removeElement(serversNode);
			}
		}
		return node;
	}
	
	public void serverChanged(ServerManagementEvent event) {
		if (event.getType() == ServerManagementEvent.SERVER_ADDED) {
			String serverId = event.getServerId();
			if (serverId != null) {
				try {
					Server addedServer = manager.getServer(serverId, true);
					ServerNode server = new ServerNode(addedServer.getName(), addedServer);
					serversNode.addElement(server);
				} catch (IAgentException e) {
					e.printStackTrace();
				} catch (ManagementServerException e) {
					e.printStackTrace();
				}
			}
		} else if (event.getType() == ServerManagementEvent.SERVER_UPDATED) {
			String serverId = event.getServerId();
			// An update replaces the Server held by the existing node; an id with no matching node
			// is ignored.
			ServerNode node = findNode(serverId);
			if (node != null) {
				try {
					Server updatedServer = manager.getServer(serverId, true);
					node.setServer(updatedServer);
					node.updateElement();
				} catch (IAgentException e) {
					e.printStackTrace();
				} catch (ManagementServerException e) {
					e.printStackTrace();
				}
			}
		} else if (event.getType() == ServerManagementEvent.SERVER_REMOVED) {
			ServerNode node = findNode(event.getServerId());
			if (node != null) {
				serversNode.removeElement(node);
			}
		} else if (event.getType() == ServerManagementEvent.SERVER_CONNECTED) {
			//TODO may need some locks, since the node can already be removed too
			ServerNode node = findNode(event.getServerId());			
			if (node != null) {
				node.setConnectionState(true);
				node.updateElement();
			}
		} else if (event.getType() == ServerManagementEvent.SERVER_DISCONNECTED) {
			//TODO may need some locks, since the node can already be removed too
			ServerNode node = findNode(event.getServerId());
			if (node != null) {
				node.setConnectionState(false);
				node.updateElement();
				
				// A dialog appears only when the event carries a non-empty message, which is
				// appended after the "has been disconnected." text.
				String message = event.getMessage();
				if (message != null && !"".equals(message)) {
					String text = "Managment server '" + node.getName() + "' has been disconnected. ";   
					text += message;
					Util.showMessageDialog(Status.CANCEL_STATUS, text);
				}
				
			}
		} 
	}
	
	/*
	 * Listener for changes of remote device properties
	 */
	public void devicePropertiesChanged(RemoteDevicePropertyEvent e)
			throws IAgentException {
		// Only events of type 0 are handled, and their value must be a Boolean because of the
		// cast.
		if (e.getType() == 0) {
			boolean enabled = ((Boolean)e.getValue()).booleanValue();
			Object property = e.getProperty();
			if ("remote.configuration.server.support".equals(property)) {
				supportManagementServersDictionary.put(connector, Boolean.valueOf(enabled));
				
				if (enabled) {
					//update the model
					Job addJob = new Job("") {
						protected IStatus run(IProgressMonitor monitor) {
							if (fw == null || connector == null) {
								return Status.OK_STATUS;
							}
							supportManagementServers = true;
							initModel(new NullProgressMonitor());
							return Status.OK_STATUS;
						}							
					};

					addJob.schedule(500);
				} else {
					//remove the server package node from the model
					supportManagementServers = false;
					if (manager != null) {
						try {
							manager.removeServerManagementListener(this);
						} catch (ManagementServerException ex) {
							ex.printStackTrace();
						} catch (IAgentException ex) {
							ex.printStackTrace();
						}
					} 
					if (fw != null && serversNode != null) {
						fw.removeElement(serversNode);
					} 
					serversNode = null;
				}
			}
		}
	}
	
			
	/**
	 * @return null
	 */
	public Model getResource(String id, String version, Framework fw) throws IAgentException {
		return null;
	}

	/**
	 * @return null
	 */
	public String[] getSupportedMimeTypes() {
		return null;
	}
	
	/*
	 * Performs verification if the current device supports management servers
	 */
	public static boolean isManagementServersSupported(Framework fw) {
		Dictionary remoteProperties = fw.getRemoteDeviceProperties();
		if (remoteProperties == null) {
			return false;
		}
		
		Object support = remoteProperties.get("remote.configuration.server.support");
		if (support != null && Boolean.valueOf(support.toString()).booleanValue()) return true;
		
		return false;
	}
	
	/**
	 * Compares the id with the server's "$key" info entry; a null id never matches.
	 */
	private static boolean equalsServerKey(String id, Server aServer) {
		String serverKey = (String)aServer.getServerInfo().get("$key"); 
		if (id != null && id.equals(serverKey)) return true;
		
		return false;
	}
	
	/**
	 * Scans the children in order, skipping non-server nodes such as the device ID node, and
	 * returns the first match or null.
	 */
	private ServerNode findNode(String serverId) {
		Model[] serverNodes = serversNode.getChildren();
		for (int i = 0; i < serverNodes.length; i++) {
			if (serverNodes[i] instanceof ServerNode) {
				ServerNode node = (ServerNode)serverNodes[i];
				if (equalsServerKey(serverId, node.getServer())) {
					return node;
				}
			} 
		}
		return null;
	}
		
	/**
	 * Each call creates a new package node. It is attached at once only in view type 0; otherwise
	 * switchView attaches it later. If getManager fails, the package node stays empty and no
	 * listener is registered.
	 */
	private void initModel(IProgressMonitor monitor) {
		serversNode = new ServerPackageNode("Management Servers");		
		if (fw.getViewType() == 0) {
			fw.addElement(serversNode);
		}
		
		try {
			manager = (ServerManager) connector.getManager(ServerManager.class.getName());
			addDeviceIdNode();
			addServers(monitor);
			
			try {
				manager.addServerManagementListener(this);
			} catch (ManagementServerException e) {
				e.printStackTrace();
			}
			
		} catch (IAgentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A null or empty device ID becomes "Device ID: Unknown". On either exception no device node
	 * is added.
	 */
	private void addDeviceIdNode() {
		try {
			String devID = manager.getDeviceId();
			if ((devID == null) || (devID.length() == 0)) {
				devID = "Device ID: Unknown";
			}
			DeviceNode deviceInfo = new DeviceNode(devID);
			serversNode.addElement(deviceInfo);
		} catch (IAgentException e) {
			//do nothing for now
		} catch (ManagementServerException e) {
		}
	}
	
	/**
	 * The monitor gets one unit per server. Cancelling returns before the connected server is
	 * marked.
	 */
	private void addServers(IProgressMonitor monitor) {
		try {
			Server[] servers = manager.listServers();
			if (servers != null) {
				SubMonitor sMonitor = SubMonitor.convert(monitor, servers.length);
				for (int i = 0; i < servers.length; i++) {
					ServerNode server = new ServerNode(servers[i].getName(), servers[i]);
					serversNode.addElement(server);
					sMonitor.worked(1);
					if (sMonitor.isCanceled()) {
						return;
					}
				}
				// Marks the server reported as connected; a null or unknown id matches no node.
				String connected = manager.getConnectedServer();
				ServerNode node = findNode(connected);
				if (node != null) {
					node.setConnectionState(true);
					node.updateElement();
				}
			}
		} catch (ManagementServerException e) {
			e.printStackTrace();
		} catch (IAgentException e) {
			// error code -5010 is expected here and not reported
			if (e.getErrorCode() != -5010) {
				e.printStackTrace();
			}
			
		}
	}
}
