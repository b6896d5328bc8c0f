package com.lanvebex.plmsidl.plmsidlservices;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlInputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlOutputStream;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlRequest;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlResponse;
import com.lanvebex.m1sidlserver.m1sidlservlet.itf.CATISidlStreamProcessor;

import java.io.EOFException;
import java.io.IOException;

/**
 * Serves one request per execute call: reads an int command and answers with an int status, then
 * optional data and the elapsed time in ms. Timing is kept in fields, so one instance handles one
 * request at a time.
 */
public class PLMSidlComServicesProcessor implements CATISidlStreamProcessor{

  public final static int ComServiceProcessorCmdDownload = 0;
  /**
   * Command codes are consecutive ints from 0 and must match the values the client writes.
   */
  public final static int ComServiceProcessorCmdUpload = ComServiceProcessorCmdDownload+1;
  public final static int ComServiceProcessorCmdPing = ComServiceProcessorCmdUpload+1;
  public final static int ComServiceProcessorCmdTimeout = ComServiceProcessorCmdPing+1;

  public final static int ComServiceProcessorRequestStatusOK = 0;
  public final static int ComServiceProcessorRequestStatusFailed = 1;
  
  private long _StartTime;
  private long _estimatedTime;
  
  public void OnBrokenPipe (CATISidlRequest request_ ) throws Exception     {
  };
  
  // Processor requests
  public final void execute(CATISidlRequest request_, CATISidlResponse response_) throws Exception {
  
    // take currentTimeMillis at begining
    _StartTime = System.currentTimeMillis();
    
    CATISidlInputStream inputStream = null;
    CATISidlOutputStream outputStream = null;
    
    
    // Defaults to 0, the download code, so a failure before the command is read still takes the
    // rethrow and close path.
    int command = 0;
    try {
      inputStream = request_.getInputStream();
      outputStream = response_.getOutputStream();

      inputStream.open();
      outputStream.open();

      // now - estimated computation time
      _estimatedTime = System.currentTimeMillis() - _StartTime;

      // read the command set by the client , which will determine the processing type
      command = inputStream.readInt();

      switch (command) {
        // execute cmd
        case ComServiceProcessorCmdDownload:
        executeDownload(inputStream,outputStream);
        break;

        // execute cmd
        case ComServiceProcessorCmdUpload:
        executeUpload(inputStream,outputStream);
        break;

        // execute cmd
        case ComServiceProcessorCmdPing:
        executePing(inputStream,outputStream);
        break;

        // plug a timer to let the client timeout on connection
        case ComServiceProcessorCmdTimeout:
        executeTimeout(inputStream,outputStream);
        break;


        default:
        // Unknown commands get a Failed status and a message, not an exception, so the streams
        // still close normally.
        manageError("Invalid Command",outputStream);
      }
    }
    catch (Exception e) {
      // Timeout has simulated an exit of the servlet engine
      if (command == ComServiceProcessorCmdTimeout )
        return;

      e.printStackTrace();
      throw e;
    }
    finally {
      // Streams are left open for the timeout command, including when it fails, because the catch
      // block returns quietly for that command.
      if (command != ComServiceProcessorCmdTimeout)
        {
            outputStream.close();
            inputStream.close();      
        }

    }
  }



private void executeDownload(CATISidlInputStream inputStream_, CATISidlOutputStream outputStream_) throws IOException {

    // data size
    int data = 0;
    // buffer size
    int buffsize = 0;

    byte bufferout[];

    data = inputStream_.readInt();
    buffsize = inputStream_.readInt();

    // Checked before allocating: at most 1,000,000 bytes per buffer and 10,000,000 bytes in total.
    if (buffsize > 1000*1000 || data > 10*1000*1000)
      throw new IOException("Download: Data or buffsize too large");
    if (buffsize <= 0 || data <= 0)
      throw new IOException("Download: Data or buffsize is negative or null");

    // create the buffer to send
    bufferout = new byte[buffsize];

    // notify a ComServiceProcessorRequestStatusOK to the client
    outputStream_.writeInt(ComServiceProcessorRequestStatusOK);

    //decSend
    int decSend;
    // elapsed time
    _estimatedTime = System.currentTimeMillis() - _StartTime;

    // send buffers from the server to the client
    decSend = 0;
    // With data 2500 and buffsize 1000, this writes 1000, 1000 and then 500 bytes of the same
    // zeroed buffer.
    while( decSend < data ) {
      int dataToSend = 0;
      // send buffer mode :
      // write the entire array
      // if the remaining bytes > buffsize
      // just buffsize bytes) or the remaining data
      // specified at the begining of this method

      dataToSend = (data - decSend) > buffsize ? buffsize : data-decSend;

      // write datToSend bytes
      // buffer bufferout is not modified here
      // each iteration, thanks to the dataToSend
      // parameter
      outputStream_.write(bufferout , 0 , dataToSend);

      // increment the decSend with the bytes written
      decSend += dataToSend;

    }
    bufferout = null;

    // finish dialog
    // send the estimated time
    outputStream_.writeDouble(_estimatedTime);
      }

      private void executeUpload(CATISidlInputStream inputStream_, CATISidlOutputStream outputStream_) throws IOException {

    // the data to receive from the client
    int data = 0;
    // the buffer size to use, received from the client
    // to be allocated on the server side
    int buffsize = 0;
    // total bytes received
    int bytesReceived = 0;

    // read data & buffer size values from the request body
    data = inputStream_.readInt();
    buffsize = inputStream_.readInt();

    // max size
    if (buffsize > 1000*1000 || data > 10*1000*1000)
      throw new IOException("Upload: Data or buffsize too large");
    // smaller or negative size
    if (buffsize <= 0 || data <= 0)
      throw new IOException("Upload: Data or buffsize is negative or null");

    // create the buffer
    byte bufferin[] = new byte[buffsize];

    while( bytesReceived < data) {
      // Each read asks for no more than the bytes still expected, for example 1000, 1000, 500 for
      // data 2500.
      bytesReceived += inputStream_.read(bufferin , 0 , ( (data - bytesReceived) > buffsize ? buffsize : data-bytesReceived));
    }
    bufferin = null;

    if ( bytesReceived != data)
      throw new IOException("Upload: length != from expected");
    // Upload does not refresh _estimatedTime, so it reports the time measured after the streams
    // were opened.
    outputStream_.writeInt(ComServiceProcessorRequestStatusOK);
  
    // finish dialog
    // send the estimated time
    outputStream_.writeDouble(_estimatedTime);

  }
  private void executePing(CATISidlInputStream inputStream_, CATISidlOutputStream outputStream_) throws IOException {

    // notify a ComServiceProcessorRequestStatusOK to the client
    outputStream_.writeInt(ComServiceProcessorRequestStatusOK);

    // estimated computation time
    _estimatedTime = System.currentTimeMillis() - _StartTime;

    // send estimated time
    outputStream_.writeDouble(_estimatedTime);

  }
  private void executeTimeout(CATISidlInputStream inputStream_, CATISidlOutputStream outputStream_) throws IOException {

    int timeout = 0;
    int elapsed = 0;
    // Waiting goes in 5000 ms steps, so a 12000 ms timeout sleeps 15000 ms, and zero or a negative
    // value sends OK at once.
    int sleep = 5000;

    timeout = inputStream_.readInt();
    if (timeout > 10*60*1000)
      throw new IOException("Timeout: timeout too large");

      // wait for the requested time, by steps of sleep ms,
      // so that the client can time out on its side
    try {
      while (elapsed < timeout) {
        try {

          // An EOFException here does not stop the wait.
          inputStream_.available();
        }
        catch( EOFException e) {
          // ignored, keep waiting
        }

        Thread.sleep(sleep);
        elapsed += sleep;
      }
      }
      catch ( Exception e) {
        e.printStackTrace();
        throw new IOException("Timeout: Timeout exception");
      }

      // Unlike the other commands, no elapsed time follows this status.
      outputStream_.writeInt(ComServiceProcessorRequestStatusOK);

  }

  // Send an error to the client
  private void manageError(String msg, CATISidlOutputStream outputStream) 
    throws IOException {
          // send error to the client
    outputStream.writeInt(ComServiceProcessorRequestStatusFailed);

          // write a custom string message
    outputStream.writeString(msg);

  }

}
