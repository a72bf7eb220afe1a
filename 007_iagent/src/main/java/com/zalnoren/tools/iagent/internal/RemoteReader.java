/*
 * Both read methods draw on one local chunk through fill, which asks the device for another chunk
 * only when the current one is used up. remote turns an Error result or an IAgentException into an
 * IOException, so callers see only InputStream failures. After close, reads return only bytes
 * already held.
 */
package com.zalnoren.tools.iagent.internal;

import com.zalnoren.tools.iagent.Error;
import com.zalnoren.tools.iagent.client.IAgentException;
import com.zalnoren.tools.iagent.pmp.RemoteObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream that stays on the device: pulls its bytes in chunks through the remote stream's
 * "read(int)" (a byte[], or null at the end) and closes it with "close()".
 */
public final class RemoteReader extends InputStream {

  private static final String[] READ_TYPES = {"int"}; //$NON-NLS-1$
  private static final String[] NO_TYPES = {};
  private static final Integer CHUNK = Integer.valueOf(8192);

  private final RemoteObject stream;
  /**
   * Starts empty so the first read fetches a chunk; pos equal to buffer.length always means the
   * chunk is used up.
   */
  private byte[] buffer = new byte[0];
  private int pos;
  private boolean eof;
  private boolean closed;

  public RemoteReader(RemoteObject stream) {
    this.stream = stream;
  }

  public int read() throws IOException {
    return fill() ? buffer[pos++] & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (!fill()) {
      return -1;
    }
    // Returns at most what the current chunk still holds: with 8192 bytes left and len 10000, n is
    // 8192 and no second chunk is fetched.
    int n = Math.min(len, buffer.length - pos);
    System.arraycopy(buffer, pos, b, off, n);
    pos += n;
    return n;
  }

  public void close() throws IOException {
    if (closed) {
      return;
    }
    // Set before the remote call so a repeated close returns at once, even when the remote close
    // threw.
    closed = true;
    eof = true;
    try {
      remote("close", NO_TYPES, new Object[0]); //$NON-NLS-1$
    } finally {
      // Runs even when the remote close fails, so the handle is always released.
      stream.release();
    }
  }

  private boolean fill() throws IOException {
    // A loop, not an if: a zero-length chunk leaves pos equal to buffer.length, so another chunk
    // is requested.
    while (pos == buffer.length) {
      if (eof) {
        return false;
      }
      byte[] chunk = (byte[]) remote("read", READ_TYPES, new Object[] {CHUNK}); //$NON-NLS-1$
      if (chunk == null) {
        eof = true;
      } else {
        buffer = chunk;
        pos = 0;
      }
    }
    return true;
  }

  private Object remote(String method, String[] types, Object[] args) throws IOException {
    try {
      Object result = stream.invoke(method, types, args, true);
      if (result instanceof Error) {
        throw new IOException(((Error) result).getMessage());
      }
      return result;
    } catch (IAgentException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

}
