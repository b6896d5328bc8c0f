// Stand-in for the SIDL servlet engine's interface: the binary body a client sends.
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.io.IOException;

public interface CATISidlInputStream {
  void open() throws IOException;

  void close() throws IOException;

  int readInt() throws IOException;

  int read(byte[] buffer, int offset, int length) throws IOException;

  int available() throws IOException;
}
