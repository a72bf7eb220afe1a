/*
 * Manages subsystems on a remote device through the remote admin object named in the constructor,
 * and builds SubsystemImpl views from the subsystem services the device has registered. Listing
 * and install look those services up through the device's ServiceManager. Install, start and
 * uninstall each call a remote method and turn an Error result into an IAgentException. Each
 * SubsystemImpl keeps a reference back to this manager, so its start and uninstall calls go
 * through the package-private methods here.
 */
package com.zalnoren.tools.iagent.client.internal.subsystems;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.RemoteService;
import com.zalnoren.tools.iagent.client.ServiceManager;
import com.zalnoren.tools.iagent.client.spi.AbstractManager;
import com.zalnoren.tools.iagent.client.spi.MethodSignature;
import com.zalnoren.tools.iagent.client.subsystems.Subsystem;
import com.zalnoren.tools.iagent.client.subsystems.SubsystemsManager;
import com.zalnoren.tools.iagent.pmp.RemoteObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

/**
 * Defines an object for managing (install/uninstall/start) 
 * subsystems located on a remote device via iAgent.
 * Provides a list of all installing subsystems form target device. An example 
 * if its usage is shown below:
 * 
 * <pre>
 * {@code
 *     SubsystemsManager subMgr  =   conn.getManager(SubsystemsManager.NAME);
 *     Subsystem[] subs = subMgr.listInstallingSubsystems();
 *     if(subs == null || subs.length == 0) {
 *       System.out.println("There is no any installing subsystems!");
 *     } else {
 *     for (int i = 0; i < subs.length; i++) {
 *       System.out.print(subs[i].getSymbolicName() + " ");
 *       System.out.print(subs[i].getSubsystemId() + " ");
 *       System.out.print(subs[i].getType() + " ");
 *       System.out.println(subs[i].getVersion());
 *     }
 *   }
 * </pre>
 * 
 * @see com.zalnoren.tools.iagent.ext.rpc.RemoteSubsystemAdmin
 * @see com.zalnoren.tools.iagent.client.subsystems.Subsystem
 */
public final class SubsystemsManagerImpl extends AbstractManager implements 
    SubsystemsManager
{
  /**
   * The remote install takes a parent subsystem id, a location and the content stream in that
   * order, and install() builds its argument array to match.
   */
  private final static MethodSignature INSTALL = new MethodSignature("install",
      new Class[] {long.class, String.class, InputStream.class});
  
  /**
   * START and UNINSTALL both take the single id argument described by MethodSignature.BID_ARGS.
   */
  private final static MethodSignature START = new MethodSignature("start", 
      MethodSignature.BID_ARGS, true);
  
  private final static MethodSignature UNINSTALL = new MethodSignature("uninstall", 
      MethodSignature.BID_ARGS, true);
  
  public SubsystemsManagerImpl()
  {
    super("com.zalnoren.tools.iagent.ext.rpc.RemoteSubsystemAdmin");
  }

  public Subsystem[] listInstallingSubsystems ()
      throws IAgentException
  {
    ServiceManager mgr = connectorSpi.getDeviceConnector().getServiceManager();
    // A null filter returns every service registered under the subsystem interface.
    RemoteService[] subsystems = mgr.getAllRemoteServices("org.osgi.service.subsystem.Subsystem", null);
    List result = new ArrayList(subsystems.length);
    for(int i=0; i<subsystems.length; i++) {
      Dictionary properties = subsystems[i].getProperties();
      // Services in these four states are skipped. Every other state, including a missing state
      // property, is kept, because equals on a null state returns false.
      String state = (String)properties.get("subsystem.state");
      if("INSTALLING".equals(state) || "INSTALL_FAILED".equals(state) 
          || "UNINSTALLING".equals(state) || "UNINSTALLED".equals(state)) {
        continue;
      }
      result.add(new SubsystemImpl(properties, this));
    }
    return (Subsystem[])result.toArray(new Subsystem[result.size()]);
  }

  

  /* (non-Javadoc)
   * @see com.zalnoren.tools.iagent.client.subsystems.SubsystemsManager#install(com.zalnoren.tools.iagent.client.subsystems.Subsystem, java.lang.String, java.io.InputStream)
   */
  public Subsystem install(Subsystem installer, String location,
      InputStream input) throws IAgentException
  {
    RemoteObject remoteSubsystemsAdmin = getRemoteAdmin();
    // A null installer is sent as parent id 0, so install(null, loc, in) passes the Long 0.
    Long id = new Long(installer == null? 0 : installer.getSubsystemId());
    Object result = INSTALL.call(remoteSubsystemsAdmin, 
        new Object[]{id, location, input});
    
    if(result instanceof Error)
    {
      throw new IAgentException((Error)result);
    }
    // The returned id becomes a filter: a result of 5 gives (subsystem.id=5). The new object
    // therefore carries the properties the device currently holds for that service.
    String idfilter = new StringBuffer("(subsystem.id=")
          .append(result).append(')').toString();
    ServiceManager mgr = connectorSpi.getDeviceConnector().getServiceManager();
    RemoteService[] subsystems = mgr.getAllRemoteServices("org.osgi.service.subsystem.Subsystem", idfilter);
    // No match and several matches are both failures, reported with code -3000.
    if(subsystems.length != 1) {
      throw new IAgentException(new StringBuffer("Cannot find subsystem with id:")
                                                            .append(result).toString(), -3000);
    }
    return new SubsystemImpl(subsystems[0].getProperties(), this);
  }
  
  void start(Subsystem subsystem) throws IAgentException
  {
    RemoteObject remoteSubsystemsAdmin = getRemoteAdmin();
    // The id is boxed as a Long because the remote call takes its arguments as an Object array.
    Object result = START.call(remoteSubsystemsAdmin, 
        new Object[]{new Long(subsystem.getSubsystemId())});
    
    if(result instanceof Error)
    {
      throw new IAgentException((Error)result);
    }
  } 
  
  void uninstall(Subsystem subsystem) throws IAgentException
  {
    RemoteObject remoteSubsystemsAdmin = getRemoteAdmin();
    Object result = UNINSTALL.call(remoteSubsystemsAdmin, 
        new Object[]{new Long(subsystem.getSubsystemId())});
    
    // An Error result from the remote side becomes the exception, and any other result is ignored.
    if(result instanceof Error)
    {
      throw new IAgentException((Error)result);
    }
  } 
}
