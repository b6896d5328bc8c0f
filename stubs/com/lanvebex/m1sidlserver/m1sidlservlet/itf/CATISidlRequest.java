// Stand-in for the SIDL servlet engine's interface: a client request.
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

public interface CATISidlRequest {
  CATISidlInputStream getInputStream();
}
