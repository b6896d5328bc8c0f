// Stand-in for the SIDL servlet engine's interface: a processor the engine calls once for each request.
package com.lanvebex.m1sidlserver.m1sidlservlet.itf;

public interface CATISidlStreamProcessor {
  void execute(CATISidlRequest request_, CATISidlResponse response_) throws Exception;

  void OnBrokenPipe(CATISidlRequest request_) throws Exception;
}
