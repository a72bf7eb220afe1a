/*
 * Runs a remote OSGi launch whose payload is a test run on the device. getOSGiLaunch builds a
 * device working copy, settles which workspace project it uses, and, when results go to the JUnit
 * view, reserves a local port on the launch. postLaunch, given a device connector, prepares the
 * selected test bundles and uploads each as a jar through the device's TEE manager. It then
 * uploads a generated XML project listing the uploaded locations and starts execution. The
 * reporter settings either point back to the reserved port or pick an HTML report, and the
 * installation items are disposed on every exit path.
 */
package com.zalnoren.tools.tee.delegate;

import com.zalnoren.tools.common.FileUtils;
import com.zalnoren.tools.common.PluginUtilities;
import com.zalnoren.tools.common.ui.installation.AbstractInstallationItemProcessor;
import com.zalnoren.tools.common.ui.installation.InstallationItem;
import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.client.tee.management.TEEManager;
import com.zalnoren.tools.rlauncher.configuration.BundlesProvider;
import com.zalnoren.tools.rlauncher.delegate.RRLaunchConfigurationDelegate;
import com.zalnoren.tools.rlauncher.delegate.RemoteLaunch;
import com.zalnoren.tools.tee.internal.Activator;
import com.zalnoren.tools.tee.internal.NLSMessages;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.osgi.util.NLS;

/**
 * This is the implementation of delegate for remote osgi launch configurations (with launch mode).
 */
public class JUnitLaunchConfigurationDelegate extends RRLaunchConfigurationDelegate {

  /**
   * System property naming the host address the device reports JUnit results to; when it is unset,
   * postLaunch uses this machine's local host address instead.
   */
  private static final String     JUNIT_LOCAL_INTERFACE_ADDRESS = "com.zalnoren.tools.tee.junit.address";
  /**
   * Fixed opening of the XML project sent to the device, ending with the opening testcases
   * element; postLaunch appends one testcase element per uploaded jar between this and
   * TEE_PROJECT_FOOTER.
   */
  private static final String  TEE_PROJECT_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<project tree:immutable=\"true\" tree:modelref=\"sa_project\" "
      + "tree:proctype=\"\" xmlns:tree=\"http://www.zalnoren.com/tee/tree\">"
      + "<name>mToolkitEclipse_TC</name>" + "<execution>" + "<mode>consec</mode>"
      + "<punit>pass</punit>" + "<duration>1</duration>" + "<tunit>min</tunit>"
      + "<timeout>10</timeout>" + "<tcOverloading>1</tcOverloading>" + "<tcGC>true</tcGC>"
      + "<testcases>";
  
  private static final String TEE_PROJECT_FOOTER = "</testcases></execution></project>"; //$NON-NLS-1$
  
  @Override
  protected ILaunch getOSGiLaunch(ILaunchConfiguration aConfig, String aLaunchMode) throws CoreException {
    // Transport id and type default to empty strings and go to createDeviceLaunch, whose working
    // copy supplies every attribute read below.
    final String currentId = aConfig.getAttribute("mtoolkit.rlauncher.transport.id", "");
    final String currentType = aConfig.getAttribute("mtoolkit.rlauncher.transport.type", "");
    final ILaunchConfigurationWorkingCopy deviceConfig = createDeviceLaunch(aConfig, currentId, currentType);
    final String projectName = deviceConfig.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
    IProject project = null;
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    // Without a configured project, the first project in getProjects order that exists, is open
    // and has the Java nature is chosen, and its name is written onto the working copy so later
    // readers of the attribute see it.
    if (projectName == null) {
      final IProject[] projects = root.getProjects();
      for (int i = 0; i < projects.length; i++) {
        if (projects[i].exists()
            && projects[i].isOpen()
            && projects[i].hasNature(JavaCore.NATURE_ID)) {
          project = projects[i];
          final IJavaProject javaProject = JavaCore.create(projects[i]);
          deviceConfig.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, javaProject.getElementName());
          break;
        }
      }
      // Reached with project still null when no workspace project qualified.
      if ((project == null) || !project.exists() || !project.isOpen()) {
        throw Activator.newCoreException(NLSMessages.JUnitLaunchConfigurationDelegate_NoAnyOpenedJavaProjects, null);
      }
    } else {
      project = root.getProject(projectName);
      if ((project == null) || !project.exists() || !project.isOpen()) {
        throw Activator.newCoreException(NLS.bind(NLSMessages.JUnitLaunchConfigurationDelegate_TEEProjectNotExists, projectName), null);
      }
    }
    // The director is initialized from the working copy, attached to the launch, and only then
    // asked to update its source containers; its getBundles adds the selected test bundles to the
    // inherited bundle list.
    final JUnitRemoteLaunchSourceLookupDirector director = new JUnitRemoteLaunchSourceLookupDirector();
    director.initializeDefaults(deviceConfig);
    final RemoteLaunch launch = new RemoteLaunch(deviceConfig, aLaunchMode, director);
    director.updateSourceContainers(deviceConfig, true);
    
    // check where the test results are shown
    final String showIn = deviceConfig.getAttribute("com.zalnoren.tools.tee.results.showin", "ShowInJUnitView");
    if ("ShowInJUnitView".equals(showIn)) {
      // findFreePort returns -1 when no port is free, which fails the launch; otherwise the port
      // is stored on the launch as a string so postLaunch can pass it to the device.
      int connectionPort = SocketUtil.findFreePort();
      if (connectionPort == -1) {
        throw new CoreException(
            Activator.newStatus(IStatus.ERROR, 118, NLSMessages.JUnitLaunchConfigurationDelegate_No_Socket_Available, null));
      }
      launch.setAttribute("org.eclipse.jdt.junit.PORT", String.valueOf(connectionPort));
    }
    return launch;
  }

  @Override
  protected void postLaunch(ILaunch aLaunch, DeviceConnector aConnector,
                            IProgressMonitor aMonitor) throws CoreException {
    final ILaunchConfiguration configuration = aLaunch.getLaunchConfiguration();
    // A missing or empty selection of test bundles fails before anything is prepared or sent to
    // the device.
    final List<String> testBundleKeys = configuration.getAttribute("com.zalnoren.tools.tee.selectedTestBundles", (List)null);
    if ((testBundleKeys == null) || testBundleKeys.isEmpty()) {
      final String msg = NLS.bind(NLSMessages.JUnitLaunchConfigurationDelegate_TEEProjectNotExists, ""); //$NON-NLS-1$
      throw Activator.newCoreException(msg, null);
    }
    // Items are taken from the returned map's values, so upload order follows that map's iteration
    // order.
    final Map<String, InstallationItem> items = BundlesProvider.getInstallationItems(testBundleKeys);
    final InstallationItem[] castedItems = items.values().toArray(new InstallationItem[items.size()]);
    try {
      final TEEManager manager = getTEEManager(aConnector);
      final Map<String, String> properties = new Hashtable<String, String>(1, 1f);
      // A null status counts as success; a cancelled preparation returns without sending anything
      // or calling super.postLaunch, though the finally block still disposes the items; an error
      // status is thrown; any other non-OK status is logged and the launch goes on.
      final IStatus prepareStatus = AbstractInstallationItemProcessor.prepareItems(castedItems, properties, aMonitor);
      if (prepareStatus != null) {
        if (prepareStatus.matches(IStatus.CANCEL)) {
          return;
        }
        if (prepareStatus.matches(IStatus.ERROR)) {
          throw new CoreException(prepareStatus);
        }
        if (!prepareStatus.isOK()) {
          Activator.log(prepareStatus);
        }
      }
      
      final List<String> testFileLocations = new ArrayList<String>(castedItems.length);
      // try send all test cases
      for (InstallationItem item : castedItems) {
        InputStream is = null;
        try {
          is = item.getInputStream();
          final String fileLocation = manager.sendFile(is, "jar");
          testFileLocations.add(fileLocation);
        } catch (IAgentException e) {
          // TODO extract a message
          Activator.error(e.getMessage(), e);
        } catch (IOException e) {
          // TODO extract a message
          Activator.error(e.getMessage(), e);
        } finally {
          // Closing sits in finally so each stream is closed whether or not its upload succeeded.
          FileUtils.close(new Closeable[] {is});
        }
      }
      
      // create dynamic TEE project and send it to the device
      final StringBuilder teeProject = new StringBuilder();
      teeProject.append(TEE_PROJECT_HEADER);
      for (String location : testFileLocations) {
        teeProject.append("<testcase><location>");
        // Each device location is XML-escaped so special characters in a path cannot break the
        // project document.
        teeProject.append(PluginUtilities.escapeXML(location));
        teeProject.append("</location></testcase>");
      }
      teeProject.append(TEE_PROJECT_FOOTER);
      // The project text is encoded as UTF-8 to match the encoding declared in its header.
      final byte[] projectBytes = teeProject.toString().getBytes("UTF-8");
      final String projectLocation = manager.sendFile(new ByteArrayInputStream(projectBytes), "xml");
      
      // execute TEE testing with selected result format and show in property
      final Dictionary<String, Object> reporterProps = new Hashtable<String, Object>(3, 1f);
      // JUnit view reporting gives the device a host and port to send results to; any other value
      // selects the HTML report format and no port is passed.
      final String showIn = configuration.getAttribute("com.zalnoren.tools.tee.results.showin", "ShowInJUnitView");
      if ("ShowInJUnitView".equals(showIn)) {
        reporterProps.put("report.format", "junit.eclipse");
        String localAddress = System.getProperty(JUNIT_LOCAL_INTERFACE_ADDRESS);
        if (localAddress == null) {
          reporterProps.put("eclipse.server.host", InetAddress.getLocalHost().getHostAddress());
        } else {
          reporterProps.put("eclipse.server.host", localAddress);
        }
        // This is the port getOSGiLaunch stored on the launch, turned back into an Integer for the
        // reporter properties.
        final String connectionPort = aLaunch.getAttribute("org.eclipse.jdt.junit.PORT");
        reporterProps.put("eclipse.server.port", Integer.valueOf(connectionPort));
      } else {
        reporterProps.put("report.format", "zalnoren.html");
        TestExecutionEventHandler.register(aConnector); // register before execute
      }
      
      manager.execute(projectLocation, reporterProps);
    } catch (UnsupportedEncodingException e) {
      // TODO extract a message
      Activator.error(e.getMessage(), e);
    } catch (IAgentException e) {
      // Agent failures while uploading the project or starting execution, and failure to resolve
      // the local host, fail the launch as CoreExceptions, while an encoding failure is only
      // logged and super.postLaunch still runs.
      throw Activator.newCoreException(e.getMessage(), e);
    } catch (UnknownHostException e) {
      throw Activator.newCoreException(e.getMessage(), e);
    } finally {
      // dispose all installation items
      for (InstallationItem item : castedItems) {
        // Runs on every exit path, including cancellation and thrown exceptions, so no prepared
        // item is left undisposed.
        item.dispose();
      }
    }
    // Reached only when preparation was not cancelled and no exception escaped.
    super.postLaunch(aLaunch, aConnector, aMonitor);
  }
  
  /**
   * Looks up the device's TEE manager by class name; a null manager or an agent failure becomes a
   * CoreException, so callers get a non-null manager or an exception.
   */
  private static TEEManager getTEEManager(DeviceConnector aConnector) throws CoreException {
    try {
      final TEEManager teeMgr = (TEEManager)aConnector.getManager(TEEManager.class.getName());
      if (teeMgr == null) {
        throw Activator.newCoreException(NLSMessages.TestExecutionEventHandler_ErrTEEServiceNotAvail, null);
      }
      return teeMgr;
    } catch (IAgentException e) {
      throw Activator.newCoreException(e.getMessage(), e);
    }
  }
}
