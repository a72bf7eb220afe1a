/*
 * Creates a working copy of the remote OSGi launch type and checks that its run delegate is
 * RRLaunchConfigurationDelegate. It applies the connection tab's defaults and checks them, then
 * sets the address, port, selected bundles, VM arguments and certificate ids and saves. The
 * configuration is then found again by name through the launch manager, each value is read back
 * from it, and it is deleted at the end.
 */
package com.zalnoren.tools.it.rlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.tools.rlauncher.configuration.RRConnectionTab;
import com.zalnoren.tools.rlauncher.configuration.RRTabConstants;
import com.zalnoren.tools.rlauncher.delegate.RRLaunchConfigurationDelegate;

import java.util.Arrays;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.Test;

/**
 * Job 1: a configuration of the remote OSGi type, created with the defaults of the device tab (plain socket) and
 * edited with the attributes of the tabs, is read back with its values.
 */
public class LaunchConfigurationTest implements RRTabConstants {

  @Test
  public void createdAndEditedConfigurationKeepsItsValues() throws Exception {
    Fixtures.workbench();
    ILaunchConfigurationWorkingCopy wc = Fixtures.configuration("job1"); //$NON-NLS-1$
    // The first delegate registered for run mode must be RRLaunchConfigurationDelegate.
    assertTrue(wc.getType().getDelegates(new java.util.HashSet<String>(Arrays.asList("run")))[0] //$NON-NLS-1$
        .getDelegate() instanceof RRLaunchConfigurationDelegate);
    new RRConnectionTab().setDefaults(wc);
    // setDefaults alone must give the plain socket device type, the socket transport and the
    // default PMP port; the fallback values "" and 0 would show up only if an attribute were
    // missing.
    assertEquals(PLAIN_SOCKET_TYPE, wc.getAttribute(ATTR_DEVICE_TYPE, "")); //$NON-NLS-1$
    assertEquals(SOCKET_TRANSPORT, wc.getAttribute(ATTR_TRANSPORT_TYPE, "")); //$NON-NLS-1$
    assertEquals(DEFAULT_PMP_PORT, wc.getAttribute(ATTR_PMP_PORT, 0));
    wc.setAttribute(ATTR_TRANSPORT_ID, "127.0.0.1"); //$NON-NLS-1$
    wc.setAttribute(ATTR_PMP_PORT, 2001);
    // Selected bundles are stored as provider-prefixed keys, here one workspace plug-in and one
    // jar file, and must come back in this order.
    wc.setAttribute(ATTR_SELECTED_BUNDLES, Arrays.asList("pdetarget:ws:a", "file:file:/tmp/b.jar")); //$NON-NLS-1$ //$NON-NLS-2$
    // The variable reference must come back as literal text, not expanded.
    wc.setAttribute(ATTR_VM_ARGUMENTS, "-Dx=${workspace_loc}"); //$NON-NLS-1$
    wc.setAttribute(ATTR_SIGN_CERTIFICATE_IDS, Arrays.asList("cert1")); //$NON-NLS-1$
    wc.doSave();

    // Reading from the launch manager, not the working copy, proves the values survived doSave.
    ILaunchConfiguration read = Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(
        wc.getType())).filter(c -> c.getName().equals("job1")).findFirst().get(); //$NON-NLS-1$
    assertEquals("127.0.0.1", read.getAttribute(ATTR_TRANSPORT_ID, "")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(2001, read.getAttribute(ATTR_PMP_PORT, 0));
    assertEquals(Arrays.asList("pdetarget:ws:a", "file:file:/tmp/b.jar"), //$NON-NLS-1$ //$NON-NLS-2$
        read.getAttribute(ATTR_SELECTED_BUNDLES, (java.util.List<String>) null));
    assertEquals("-Dx=${workspace_loc}", read.getAttribute(ATTR_VM_ARGUMENTS, "")); //$NON-NLS-1$ //$NON-NLS-2$
    assertEquals(Arrays.asList("cert1"), read.getAttribute(ATTR_SIGN_CERTIFICATE_IDS, (java.util.List<String>) null)); //$NON-NLS-1$
    // This attribute is never set by the test, so its true value must come from setDefaults.
    assertTrue(read.getAttribute(ATTR_UNINSTALL_BUNDLES, false));
    read.delete();
  }
}
