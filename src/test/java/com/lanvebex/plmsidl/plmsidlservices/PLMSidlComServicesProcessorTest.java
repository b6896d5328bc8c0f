/*
 * Tests the processor end to end by hosting it in SidlServer on a free port and sending each
 * request as an HTTP POST whose body is big-endian ints followed by raw bytes. Each test reads the
 * binary reply in order: a status int, then that command's payload of data bytes, a double time or
 * a UTF message. One server is shared by all tests, started before the first and stopped after the
 * last, while SidlServer builds a new processor for every request.
 */
package com.lanvebex.plmsidl.plmsidlservices;

import static com.lanvebex.plmsidl.plmsidlservices.PLMSidlComServicesProcessor.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.m1sidlserver.m1sidlservlet.SidlServer;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PLMSidlComServicesProcessorTest {

  private static HttpServer server;

  @BeforeClass
  public static void startHost() throws Exception {
    // Port 0 lets the system choose a free port, which post reads back from the server address.
    server = SidlServer.start(PLMSidlComServicesProcessor.class.getName(), 0);
  }

  @AfterClass
  public static void stopHost() {
    server.stop(0);
  }

  // posts the ints, then the data, as one request body and returns the reply body
  private static DataInputStream post(byte[] data, int... ints) throws IOException {
    URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setDoOutput(true);
    // a refused size that the processor took would loop for ever: fail instead
    connection.setReadTimeout(30 * 1000);
    try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
      for (int value : ints)
        out.writeInt(value);
      out.write(data);
    }
    // Getting the input stream waits for the response headers, so the read timeout also bounds
    // that wait.
    return new DataInputStream(connection.getInputStream());
  }

  @Test
  public void downloadSendsTheDataSizeThenTheTime() throws IOException {
    // The ints are the command, a data size of 2500 and a timeout of 1000.
    DataInputStream reply = post(new byte[0], ComServiceProcessorCmdDownload, 2500, 1000);
    assertEquals(ComServiceProcessorRequestStatusOK, reply.readInt());
    reply.readFully(new byte[2500]);
    assertTrue(reply.readDouble() >= 0);
    // A -1 here shows that nothing follows the time.
    assertEquals(-1, reply.read());
  }

  @Test
  public void uploadReadsTheDataThenSendsTheTime() throws IOException {
    DataInputStream reply = post(new byte[2500], ComServiceProcessorCmdUpload, 2500, 1000);
    assertEquals(ComServiceProcessorRequestStatusOK, reply.readInt());
    assertTrue(reply.readDouble() >= 0);
    assertEquals(-1, reply.read());
  }

  @Test
  public void pingSendsTheTime() throws IOException {
    DataInputStream reply = post(new byte[0], ComServiceProcessorCmdPing);
    assertEquals(ComServiceProcessorRequestStatusOK, reply.readInt());
    assertTrue(reply.readDouble() >= 0);
  }

  @Test
  public void timeoutAnswersAfterOneWaitStep() throws IOException {
    long start = System.currentTimeMillis();
    DataInputStream reply = post(new byte[0], ComServiceProcessorCmdTimeout, 1);
    assertEquals(ComServiceProcessorRequestStatusOK, reply.readInt());
    // A count of 1 means a single wait step, which the test expects to take at least 5000 ms.
    assertTrue(System.currentTimeMillis() - start >= 5000);
  }

  @Test
  public void unknownCommandFails() throws IOException {
    // 7 serves as a command value the processor rejects.
    DataInputStream reply = post(new byte[0], 7);
    assertEquals(ComServiceProcessorRequestStatusFailed, reply.readInt());
    assertEquals("Invalid Command", reply.readUTF());
  }

  @Test
  public void refusedSizesAndTimeoutsGetNoStatus() throws IOException {
    for (int command : new int[] { ComServiceProcessorCmdDownload, ComServiceProcessorCmdUpload }) {
      // A zero timeout, or a size one above 10,000,000, must end the body with no status int.
      assertEquals(-1, post(new byte[0], command, 2500, 0).read());
      assertEquals(-1, post(new byte[0], command, 10 * 1000 * 1000 + 1, 1000).read());
    }
    // This timeout is one millisecond above ten minutes.
    assertEquals(-1, post(new byte[0], ComServiceProcessorCmdTimeout, 10 * 60 * 1000 + 1).read());
  }
}
