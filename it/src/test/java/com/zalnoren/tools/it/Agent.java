package com.zalnoren.tools.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.Platform;

/**
 * The stand-in device agent (stubs/agent) as a subprocess on a free loopback port; the runtime is target/eclipse of
 * the build's root.
 */
public final class Agent implements AutoCloseable {

  /** The port the agent listens on. */
  public final int port;

  private final Process process;

  public Agent() throws IOException {
    File root = new File(Platform.getInstallLocation().getURL().getFile()).getParentFile().getParentFile();
    File[] jars = new File(root, "stubs/agent/target").listFiles((dir, n) -> n.matches("agent-.*\\.jar")); //$NON-NLS-1$ //$NON-NLS-2$
    process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        jars[0].getPath(), "0").redirectErrorStream(true).start(); //$NON-NLS-1$
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
  }

  public void close() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
