package com.zalnoren.tools.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the assembled runtime through the program's own start, ./run.sh, without Maven inside (RUN_NO_BUILD).
 */
public final class Runtime {

  /** The build's root folder. */
  public static final File ROOT = new File(System.getProperty("user.dir")).getParentFile(); //$NON-NLS-1$

  /** Exit code and output of one run. */
  public static final class Run {
    public int exitCode;
    public String output;
  }

  private Runtime() {
  }

  /**
   * Runs <code>./run.sh app args</code> in a new workspace; the output is echoed.
   */
  public static Run run(String app, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(ROOT, "run.sh").getAbsolutePath()); //$NON-NLS-1$
    cmd.add(app);
    cmd.add("-data"); //$NON-NLS-1$
    cmd.add(Files.createTempDirectory("ws").toString()); //$NON-NLS-1$
    cmd.addAll(Arrays.asList(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("RUN_NO_BUILD", "1"); //$NON-NLS-1$ //$NON-NLS-2$
    Process process = pb.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = process.getInputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
      System.out.write(buf, 0, n);
    }
    Run run = new Run();
    run.exitCode = process.waitFor();
    run.output = out.toString();
    return run;
  }
}
