/*
 * Wraps the property dictionary of one remote subsystem service and reads its identity fields from
 * it. Start and uninstall are forwarded to the manager that created this object, which makes the
 * remote calls.
 */
package com.zalnoren.tools.iagent.client.internal.subsystems;

import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.subsystems.Subsystem;

import java.util.Dictionary;

final class SubsystemImpl implements Subsystem
{
  final private Dictionary serviceProps;
  final private SubsystemsManagerImpl mgr;

  SubsystemImpl(Dictionary serviceProps, SubsystemsManagerImpl mgr)
  {
    this.serviceProps = serviceProps;
    this.mgr = mgr;
  }



  public String getSymbolicName()
  {
    return (String)serviceProps.get("subsystem.symbolicName");
  }

  public String getVersion()
  {
    return (String)serviceProps.get("subsystem.version");
  }

  public String getType()
  {
    return (String)serviceProps.get("subsystem.type");
  }

  public long getSubsystemId()
  {
    // Fails with NullPointerException if the subsystem.id property is missing, or with
    // ClassCastException if it is not a Long.
    return ((Long)serviceProps.get("subsystem.id")).longValue();
  }

  public void start()
      throws IAgentException
  {
    mgr.start(this);
  }

  public void uninstall(Dictionary params)
      throws IAgentException
  {
    mgr.uninstall(this);
  }

}
