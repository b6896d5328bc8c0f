// Stand-in for the SIDL servlet engine's interface: the response to a client request.
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

public interface CATISidlResponse {
  CATISidlOutputStream getOutputStream();
}
