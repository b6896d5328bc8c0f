// Stand-in for the SIDL servlet engine, the host program that loads a stream processor by class name
// and calls it once for each client request: here each HTTP POST's body is the client's input,
// and the response body, sent chunked, its output.
package com.lanvebex.m1sidlserver.m1sidlservlet;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlRequest;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlStreamProcessor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class SidlServer {

  public static void main(String[] args) throws Exception {
    HttpServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    System.out.println("SidlServer: " + args[0] + " on port " + server.getAddress().getPort());
  }

  public static HttpServer start(String processorClassName, int port) throws Exception {
    Class<? extends CATISidlStreamProcessor> processorClass =
        Class.forName(processorClassName).asSubclass(CATISidlStreamProcessor.class);
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    // a cached pool, so that a request holding its connection does not stall the others
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        // a new processor for each request: it keeps its timing in fields
        serve(processorClass.getDeclaredConstructor().newInstance(), exchange);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      finally {
        // Timeout leaves the streams open: closing the exchange here ends its request
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static void serve(CATISidlStreamProcessor processor, HttpExchange exchange) throws Exception {
    DataInputStream in = new DataInputStream(exchange.getRequestBody());
    DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
    CATISidlInputStream inputStream = new CATISidlInputStream() {
      public void open() {}
      public void close() throws IOException { in.close(); }
      public int readInt() throws IOException { return in.readInt(); }
      public int available() throws IOException { return in.available(); }
      public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        // the processor adds up what read returns, so the end of the body is an exception
        if (count < 0)
          throw new EOFException("end of the request body");
        return count;
      }
    };
    CATISidlOutputStream outputStream = new CATISidlOutputStream() {
      public void open() throws IOException { exchange.sendResponseHeaders(200, 0); }
      public void close() throws IOException { out.close(); }
      public void writeInt(int value) throws IOException { out.writeInt(value); }
      public void write(byte[] buffer, int offset, int length) throws IOException { out.write(buffer, offset, length); }
      public void writeDouble(double value) throws IOException { out.writeDouble(value); }
      public void writeString(String value) throws IOException { out.writeUTF(value); }
    };
    CATISidlRequest request = () -> inputStream;
    try {
      processor.execute(request, () -> outputStream);
    }
    catch (IOException e) {
      // a broken connection or a refused request: the processor has printed the trace already
      processor.OnBrokenPipe(request);
    }
  }
}
