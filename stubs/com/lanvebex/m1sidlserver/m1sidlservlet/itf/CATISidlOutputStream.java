// Stand-in for the SIDL servlet engine's interface: the binary body sent back to the client.
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

import java.io.IOException;

public interface CATISidlOutputStream {
  void open() throws IOException;

  void close() throws IOException;

  void writeInt(int value) throws IOException;

  void write(byte[] buffer, int offset, int length) throws IOException;

  void writeDouble(double value) throws IOException;

  void writeString(String value) throws IOException;
}
