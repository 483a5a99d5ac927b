/*
 * Carries text requests to a server over raw TCP, opening a fresh socket for each request. A
 * request goes out as a 4-byte length from BitConverter followed by its UTF-8 bytes. The reply is
 * read the same way: a 4-byte length, then that many bytes gathered by polling the stream. Host
 * and Port must be set and Connect called first, since Connect resolves the address that every
 * later request uses. Transport errors are logged rather than thrown, which gives an empty reply,
 * or null for the gzipped form.
 */
package com.tms.smarttaxidriver.network;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tms.smarttaxidriver.utils.BitConverter;
import com.tms.smarttaxidriver.utils.ChecksumProvider;
import com.tms.smarttaxidriver.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

public class SmartFrameConnection {
    private InetAddress address;
    /**
     * Only Connect's test connection uses this field; each request opens its own local socket.
     */
    private Socket socket;
    public String Host;
    public int Port;

    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Resolves Host, then opens and immediately closes one socket as a reachability check.
     * Failures are only logged, and a resolve failure leaves address unchanged.
     */
    public void Connect() {
        try {
            address = InetAddress.getByName(Host);
            socket = new Socket(address, Port);
            socket.close();
        } catch (Exception ex) {
            Logger.Write("Exception while connecting to server\n%s", ex.toString());
        }
    }

    public String[] SendMessage(String... params) {
        String msg = TextUtils.join(";", params);
        String serverResponse = SendRequestAndGetString(msg);
        // An empty reply after a transport error splits into a single empty field, so callers get
        // [""] rather than null.
        return serverResponse.split(";");
    }

    public byte[] SendMessageAndGetBytes(String... params) {
        String msg = TextUtils.join(";", params);
        return SendRequestAndGetBytes(msg);
    }


    public String SendMessageAndGetStringGZipped(String... params){
        try {
            byte[] zippedBytes = SendMessageAndGetBytes(params);

            ByteArrayInputStream bais = new ByteArrayInputStream(zippedBytes);
            GZIPInputStream gzipInputStream = new GZIPInputStream(bais);

            InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line = "";
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so a multi-line payload comes back joined with no
            // separators.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            inputStreamReader.close();
            return builder.toString();
        } catch (Exception ex) {
            Logger.Write("Exception while reading gzipped response\n%s", ex.toString());
            return null;
        }
    }

    public String ComposeMessage(String... params) {
        return TextUtils.join(";", params);
    }

    // methods to wrap actual connections
    private String SendRequestAndGetString(String msg) {
        long lTimeStart = SystemClock.elapsedRealtime();
        String result = "";
        try {
            byte[] resultBytes = SendRequestAndGetBytes(msg);
            result = new String(resultBytes, UTF8_CHARSET);
            // Reuses lTimeStart to hold elapsed whole seconds; integer division logs 1999 ms as 1.
            lTimeStart = (SystemClock.elapsedRealtime() - lTimeStart) / 1000;
            LogProtocol("<< %s (%d seconds)", result, lTimeStart);
        } catch (Exception ex) {
            Logger.Write("0012 Exception on transport layer\n%s", ex.toString());
        }
        return result;
    }

    private byte[] SendRequestAndGetBytes(String msg) {
        int length = 0;
        byte[] receivedData = new byte[0];
        LogProtocol(">> %s", msg);

        OutputStream out = null;
        // a new socket is opened for every request
        Socket socket = null;

        try {
            socket = new Socket(address, Port);

            byte[] data = msg.getBytes(UTF8_CHARSET);
            out = socket.getOutputStream();
            WriteToStream(out, BitConverter.getBytes(data.length));
            WriteToStream(out, data);

            InputStream stream = socket.getInputStream();
            // BitConverter decodes the first 4 bytes as the length of the body that follows.
            length = BitConverter.getInt32(ReceiveBytesFromStream(stream, 4));
            receivedData = ReceiveBytesFromStream(stream, length);
            LogProtocol("Expected response length: %d, received bytes: %d, checksum: %d", length, receivedData.length, ChecksumProvider.GetChecksum(receivedData));
            stream.close();
            CloseSocketAndStream(socket, out);
        } catch (Exception ex) {
            // On failure receivedData keeps its last assigned value, which is the initial empty
            // array unless the body read had already finished.
            CloseSocketAndStream(socket, out);

            Logger.Write("0012 Exception on transport layer\n%s", ex.toString());
        }

        return receivedData;
    }

    private void WriteToStream(OutputStream out, byte[] data) throws IOException {
        out.write(data, 0, data.length);
    }

    private byte[] ReceiveBytesFromStream(InputStream stream, int length) throws Exception {
        // A negative length from a bad header is rejected before any buffer is sized from it.
        if (length < 0) {
            throw new Exception("Invalid response length: " + length);
        }
        int receivedBytes = 0;

        // Buffers are capped at 8192 bytes. A 20000-byte reply is read in chunks of at most 8192,
        // and the last read asks only for the 3616 bytes still missing.
        ByteArrayOutputStream receivedData = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[Math.min(length, 8192)];

        // polls every 100 ms, gives up after 50 polls without data
        int attempts = 0;
        while (receivedBytes < length) {
            Thread.sleep(100);
            if (stream.available() > 0) {
                while (receivedBytes < length && stream.available() > 0) {
                    int newBytes = stream.read(buffer, 0, Math.min(buffer.length, length - receivedBytes));
                    if (newBytes < 0) {
                        break;
                    }
                    receivedData.write(buffer, 0, newBytes);
                    receivedBytes += newBytes;
                }
                // Any progress resets the count, so the 50-poll limit, about five seconds, applies
                // only to a continuous stall.
                attempts = 0;
            } else {
                attempts++;
                if (attempts >= 50) {
                    throw new Exception(
                            "Failed to get data from connection stream. Possible internet problems");
                }
            }
        }

        return receivedData.toByteArray();
    }

    /**
     * Each close is tried separately and its failure ignored, so a null or broken stream does not
     * stop the socket from being closed.
     */
    private void CloseSocketAndStream(Socket socket, OutputStream out) {
        try {
            out.close();
        } catch (Exception ex) {

        }
        try {
            socket.close();
        } catch (Exception ex) {

        }
    }


    private void LogProtocol(String msg, Object... args) {
        Logger.Write(msg, args);
    }
}
