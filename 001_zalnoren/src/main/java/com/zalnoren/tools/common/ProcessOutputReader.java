package com.zalnoren.tools.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Drains an output stream of a process on its own thread and keeps what it read, so that the
 * process does not stall on a full pipe.
 */
public class ProcessOutputReader extends Thread {

  /** How long {@link #stopReader()} waits for the rest of the output, in milliseconds. */
  private static final long STOP_WAIT = 2000;

  private final InputStream input;

  private final StringBuilder output = new StringBuilder();

  private volatile boolean stopped;

  /**
   * @param input
   *          the process stream to read
   * @param name
   *          the thread name
   */
  public ProcessOutputReader(InputStream input, String name) {
    super(name);
    this.input = input;
    setDaemon(true);
  }

  @Override
  public void run() {
    Reader reader = new InputStreamReader(input);
    char[] buffer = new char[1024];
    try {
      int read;
      while (!stopped && (read = reader.read(buffer)) != -1) {
        synchronized (output) {
          output.append(buffer, 0, read);
        }
      }
    } catch (IOException e) {
      // the stream was closed with the process
    } finally {
      FileUtils.close(reader);
    }
  }

  /**
   * Lets the reader read what the ended process left, waiting a short while, and then stops it.
   */
  public void stopReader() {
    try {
      join(STOP_WAIT);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    stopped = true;
  }

  /**
   * @return the text read so far
   */
  public String getOutput() {
    synchronized (output) {
      return output.toString();
    }
  }
}
