package com.zalnoren.tools.osgimanagement.console;

import com.zalnoren.tools.iagent.client.DeviceConnector;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.osgimanagement.Util;
import com.zalnoren.tools.osgimanagement.internal.FrameworkPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.console.IConsoleHyperlink;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

/**
 * The consoles of the device frameworks in the Console view: the framework's output is shown in the console, and each
 * line typed in it is executed as a framework command.
 */
public final class ConsoleManager {

  private static final Map<DeviceConnector, FrameworkConsole> CONSOLES = new HashMap<DeviceConnector, FrameworkConsole>();

  private ConsoleManager() {
  }

  /**
   * Opens a console for the framework of the connection; a console that the connection already has is disconnected.
   * 
   * @param connector the connection
   * @param title the name of the console
   * @param process the process the console belongs to, or <code>null</code>
   * @return the console
   */
  public static IOConsole connectConsole(DeviceConnector connector, String title, IProcess process) {
    disconnectConsole(connector);
    FrameworkConsole console = new FrameworkConsole(connector, title);
    if (process != null) {
      console.setAttribute(IDebugUIConstants.ATTR_CONSOLE_PROCESS, process);
    }
    synchronized (CONSOLES) {
      CONSOLES.put(connector, console);
    }
    ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
    console.start();
    return console;
  }

  /**
   * Stops the framework's output and the commands of the connection's console; the console stays in the view.
   */
  public static void disconnectConsole(DeviceConnector connector) {
    FrameworkConsole console;
    synchronized (CONSOLES) {
      console = CONSOLES.remove(connector);
    }
    if (console != null) {
      console.stop();
    }
  }

  public static boolean isOSGiManagementConsole(IConsole console) {
    return console instanceof FrameworkConsole;
  }

  /**
   * @return the connection of a console of this class, or <code>null</code>
   */
  public static DeviceConnector getConnectorObject(IConsole console) {
    return console instanceof FrameworkConsole ? ((FrameworkConsole) console).connector : null;
  }

  /**
   * Also the debug UI's console type, whose process the remote launcher matches against the launch selected in the
   * Debug view; the framework's output comes from the device, not from streams of the process.
   */
  private static final class FrameworkConsole extends IOConsole implements Runnable,
      org.eclipse.debug.ui.console.IConsole {

    final DeviceConnector connector;
    private final IOConsoleOutputStream out;
    private volatile boolean running;

    FrameworkConsole(DeviceConnector connector, String title) {
      super(title, null);
      this.connector = connector;
      out = newOutputStream();
    }

    void start() {
      running = true;
      try {
        connector.getVMManager().redirectFrameworkOutput(out);
      } catch (IAgentException e) {
        FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
      }
      Thread reader = new Thread(this, getName());
      reader.setDaemon(true);
      reader.start();
    }

    void stop() {
      running = false;
      try {
        if (connector.isActive()) {
          connector.getVMManager().redirectFrameworkOutput(null);
        }
      } catch (IAgentException e) {
        FrameworkPlugin.log(Util.newStatus(IStatus.WARNING, e.getMessage(), e));
      }
      try {
        getInputStream().close();
      } catch (IOException e) {
        // already closed
      }
    }

    public IProcess getProcess() {
      return (IProcess) getAttribute(IDebugUIConstants.ATTR_CONSOLE_PROCESS);
    }

    public void connect(IStreamsProxy streamsProxy) {
    }

    public void connect(IStreamMonitor streamMonitor, String streamIdentifer) {
    }

    public IOConsoleOutputStream getStream(String streamIdentifier) {
      return out;
    }

    @SuppressWarnings("deprecation")
    public void addLink(IConsoleHyperlink link, int offset, int length) {
      addLink((IHyperlink) link, offset, length);
    }

    public void addLink(IHyperlink link, int offset, int length) {
      try {
        addHyperlink(link, offset, length);
      } catch (BadLocationException e) {
        FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
      }
    }

    @SuppressWarnings("deprecation")
    public IRegion getRegion(IConsoleHyperlink link) {
      return getRegion((IHyperlink) link);
    }

    /**
     * Executes the typed lines until the console is stopped.
     */
    public void run() {
      BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream()));
      try {
        for (String line; running && (line = reader.readLine()) != null;) {
          if (line.trim().length() == 0) {
            continue;
          }
          try {
            connector.getVMManager().executeFrameworkCommand(line);
          } catch (IAgentException e) {
            out.write(e.getMessage() + '\n');
          }
        }
      } catch (IOException e) {
        if (running) {
          FrameworkPlugin.log(Util.newStatus(IStatus.ERROR, e.getMessage(), e));
        }
      }
    }
  }
}
