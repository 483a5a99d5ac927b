/*
 * Exchanges semicolon-joined text commands with the dispatch server. Each request goes either as a
 * length-prefixed frame over a new TCP socket or as JSON posted to an HTTP gateway, and the
 * shouldUseProxy flag picks which. Connect must run first: it resolves Host once into hostAddress,
 * sends the login command and keeps the returned port and session for later commands. Once
 * Connected is true, GetCommand and SendMessageAndGetBytes put Session in front of every command.
 * Transport failures report offline state to InetProvider, and a message that did not come from
 * the queue is handed to the taxi's lazyKicker.
 */
package com.tms.smarttaxidriver.network;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tms.smarttaxidriver.R;
import com.tms.smarttaxidriver.SmartTaxiApplication;
import com.tms.smarttaxidriver.data.PdaProxyRequest;
import com.tms.smarttaxidriver.providers.InetProvider;
import com.tms.smarttaxidriver.utils.BitConverter;
import com.tms.smarttaxidriver.utils.ChecksumProvider;
import com.tms.smarttaxidriver.utils.Logger;
import com.tms.smarttaxidriver.utils.SmartTaxiContext;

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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TaxiConnection {
    public String Host;
    public int Port;
    public int OriginPort;
    public String GatewayPort;
    public String Session;
    public boolean Connected;
    public String Login;
    public String Password;
    private Socket socket;

    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private int timeout = 10000;

    /**
     * Set by Connect; every request socket connects to this resolved address instead of resolving
     * Host again.
     */
    private String hostAddress;
    private boolean shouldUseProxy;

    public String[] Connect() {
        try {
            // Session and Connected are reset before login so GetCommand sends the login command
            // without a stale session prefix.
            Session = "";
            Connected = false;

            hostAddress = InetAddress.getByName(Host).getHostAddress();
            String[] result = SendMessage(false, "lgn3231", Login, Password, "Android", SmartTaxiContext.getAppVersion());
            // A successful reply has "ok" at index 0, the port at index 1 and the session at index
            // 2, e.g. "ok;5001;abc" gives Port 5001 and Session "abc".
            Connected = result != null && result.length >= 0 && result[0].equals("ok");

            if (Connected) {
                int port = Integer.valueOf(result[1]);
                Session = result[2];
                // Port changes only when the server names a different one, and all later requests
                // go to that port.
                if (port != Port) {
                    Port = port;
                    socket = new Socket(hostAddress, Port);
                    socket.setSoTimeout(timeout);
                    socket.close();
                }
            }

            // Очищаем логин и пароль в случае неправильного логина или пароля
            if (result == null || (result.length > 1 && result[1].equals(SmartTaxiApplication.getContext().getString(R.string.connection_error_wrong_password)))) {
                SharedPreferences.Editor editor = SmartTaxiContext.sharedPreferences.edit();
                editor.putString("login", "");
                editor.putString("password", "");
                editor.apply();
            }

            return result;

        } catch (Exception ex) {
            Logger.Write("Exception while connecting to server" + "\n. Ex: " + ex.toString());
            setShouldUseProxyServerForNextRequest(!shouldUseProxy);
        }
        // Reached only after an exception, such as Host failing to resolve, so callers must handle
        // a null result.
        return null;
    }

    public void Logout() {
        try {
            Logger.Write("TaxiConnection.Logout()");
            if (Connected) {
                // Connected is cleared before the send, so the connection counts as closed even if
                // the logout request fails. The session is added by hand because GetCommand would
                // now leave it out.
                String message = Session + ";logout";
                Connected = false;
                SendRequestAndGetString(false, message);
            } else {
                Logger.Write("There is no active connection. Logout is not needed");
            }
        }
        catch(Exception ex) {
            Logger.Write("Exception while logout from server" + "\n" + "Ex: " + ex.toString());
        }
    }

    public String GetCommand(String... data) {
        // Fields are joined with ';', e.g. ("a","b") gives "a;b", and after login "SESSION;a;b".
        String result = TextUtils.join(";", data);
        if(Connected)
            result = Session + ";" + result;

        return result;
    }

    public String[] SendMessage(boolean isFromQueue, String... data) {
        String message = GetCommand(data);
        // A failed request yields "" here, which splits into a single empty field, so callers get
        // a one-element array rather than null.
        return SendRequestAndGetString(isFromQueue, message).split(";");
    }

    public byte[] SendMessageAndGetBytes(boolean isFromQueue, String... data) {
        // Same session prefixing as GetCommand, applied to the raw-byte variant.
        String message = ComposeMessage(data);
        if(Connected)
            message = Session + ";" + message;
        return SendRequestAndGetBytes(isFromQueue, message);
    }

    public String SendMessageAndGetStringGZipped(boolean isFromQueue, String... data) {
        try {
            byte[] result = SendMessageAndGetBytes(isFromQueue, data);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(result);
            // The whole reply must be gzip data; an empty reply, as returned after a transport
            // failure, makes this constructor throw, so the catch reports offline state.
            GZIPInputStream gzipIn = new GZIPInputStream(inputStream);
            InputStreamReader reader = new InputStreamReader(gzipIn);
            BufferedReader in = new BufferedReader(reader);

            StringBuilder build = new StringBuilder();
            String read;
            // readLine drops line breaks, so "a\nb" decompresses to "ab".
            while ((read=in.readLine()) != null) {
                build.append(read);
            }
            reader.close();

            InetProvider.getInstance().inetStateChanged(false);
            return build.toString();
        } catch (Exception e) {
            InetProvider.getInstance().inetStateChanged(true);
            return null;
        }
    }

    public String ComposeMessage(String... data) {
        return TextUtils.join(";", data);
    }

    public String SendRequestAndGetString(boolean isFromQueue, String message) {
        // Elapsed time is logged in whole seconds by integer division, e.g. 2500 ms logs 2.
        long time = SystemClock.elapsedRealtime();
        String data = "";

        try {
            byte[] resultBytes = SendRequestAndGetBytes(isFromQueue, message);
            // Decoded as UTF-8 to match how requests are encoded; on failure data stays "", never
            // null.
            data = new String(resultBytes, UTF8_CHARSET);
            LogProtocol("<< %s (%d seconds)", data, (SystemClock.elapsedRealtime() - time) / 1000);
        }
        catch (Exception e) {
            Logger.Write("0012 Exception on transport layer" + "\n" + "%s", e.toString());
            InetProvider.getInstance().inetStateChanged(true);
        }

        return data;
    }

    private byte[] SendRequestAndGetBytes(boolean isFromQueue, String message) {
        // Both paths catch their own exceptions and return an empty array when no reply arrives.
        if(shouldUseProxy)
            return SendRequestAndGetBytesUsingProxyServer(isFromQueue, message);
        return SendRequestAndGetBytesUsingPdaServer(isFromQueue, message);
    }

    private byte[] SendRequestAndGetBytesUsingPdaServer(boolean isFromQueue, String message) {
        byte[] responseBytes = new byte[0];
        // The login command carries the password, so only its name is logged
        LogProtocol("(Pda Server)>> %s", message.startsWith("lgn3231;") ? "lgn3231;***" : message);

        // Send
        OutputStream os = null;
        InputStream is;
        Socket requestSocket = null;
        try {
            // A new socket is opened for each request, with a 5-second read timeout.
            requestSocket = new Socket(hostAddress, Port);
            requestSocket.setSoTimeout(5000);

            byte[] msgBytes = message.getBytes(UTF8_CHARSET);
            os = requestSocket.getOutputStream();
            // Frame layout is a 4-byte length from BitConverter followed by the UTF-8 bytes, so
            // the length counts bytes, not characters: "é" is one character but 2 bytes.
            WriteToStream(os, BitConverter.getBytes(msgBytes.length));
            WriteToStream(os, msgBytes);

            // Receive
            is = requestSocket.getInputStream();

            // The reply uses the same framing: a 4-byte length, then exactly that many bytes.
            int messageSize = BitConverter.getInt32(ReceiveBytesFromStream(is, 4));

            responseBytes = ReceiveBytesFromStream(is, messageSize);
            LogProtocol("Expected response length: %d, received bytes: %d, checksum: %d", messageSize, responseBytes.length, ChecksumProvider.GetChecksum(responseBytes));

            is.close();
            CloseSocketAndStream(requestSocket, os);

            InetProvider.getInstance().inetStateChanged(false);
        } catch (Exception e) {
            CloseSocketAndStream(requestSocket, os);

            String err = e.toString();
            e.printStackTrace();
            InetProvider.getInstance().inetStateChanged(true);

            // Only fresh messages go to lazyKicker; a message resent from the queue (isFromQueue)
            // is not added again by this method.
            if (!isFromQueue)
                SmartTaxiContext.getTaxi().lazyKicker.AddMessage(message);
            Logger.Write("(Pda Server) Exception on transport layer"
                    + "\n" + "%s", err);

            setShouldUseProxyServerForNextRequest(true);
        }

        return responseBytes;
    }

    private void setShouldUseProxyServerForNextRequest(boolean shouldUseProxyServer) {
        try {
            // Only a saved gateway address can take the request; without one it stays on the PdaServer.
            shouldUseProxy = shouldUseProxyServer && !TextUtils.isEmpty(GatewayPort);
            Logger.Write(String.format("Next request will be to %s", shouldUseProxy ? "ProxyServer" : "PdaServer"));
        } catch (Exception ex) {
            Logger.Write("Error occurred while changed server for next request. Ex:" + ex.getMessage());
        }
    }

    private byte[] SendRequestAndGetBytesUsingProxyServer(boolean isFromQueue, String message)
    {
        byte[] responseBytes = new byte[0];

        try {
            OkHttpClient client = new OkHttpClient();
            // GatewayPort must be a full base URL with scheme, since OkHttp rejects URLs without
            // one; a base B posts to B/pdaproxy/processrequest.
            String url = String.format("%s/%s", GatewayPort, PdaProxyCommands.Processrequest);

            PdaProxyRequest pdaProxyRequest = new PdaProxyRequest();
            // The gateway receives the target port and the unchanged command text as JSON,
            // serialized by Gson from PdaProxyRequest's fields.
            pdaProxyRequest.Port = Port;
            pdaProxyRequest.Request = message;

            Gson gson = new Gson();
            String json = gson.toJson(pdaProxyRequest);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .build();

            try {
                Response response = client.newCall(request).execute();
                // The body is returned as-is, even when it is the proxy-disabled marker, so
                // callers receive that text as the reply.
                responseBytes = response.body().bytes();

                String responseString = new String(responseBytes, UTF8_CHARSET);
                // Означает что прокси-сервер сейчас выключен. Надо использовать PdaServer
                if (responseString.equals("fail;proxydisabled")) {
                    Logger.Write("Proxy server is disabled - should use PdaServer");
                    setShouldUseProxyServerForNextRequest(false);
                }
            } catch (IOException e) {
                setShouldUseProxyServerForNextRequest(false);
                e.printStackTrace();
                Logger.Write("(ProxyServer) Exception on transport layer" + "\n" + "%s", e);
                InetProvider.getInstance().inetStateChanged(true);

                if (!isFromQueue)
                    SmartTaxiContext.getTaxi().lazyKicker.AddMessage(message);
            }
        }
        catch (Exception ex) {
            setShouldUseProxyServerForNextRequest(false);
            Logger.Write("Error occurred while executing SendRequestAndGetBytesUsingProxyServer(). Ex: " + ex.toString());
            if(!isFromQueue)
                SmartTaxiContext.getTaxi().lazyKicker.AddMessage(message);
        }

        return responseBytes;
    }

    private void WriteToStream(final OutputStream os, final byte[] bytes) throws IOException {
        os.write(bytes, 0, bytes.length);
    }

    private byte[] ReceiveBytesFromStream(final InputStream is, final int expectedBytesCount) throws Exception {
        // Negative lengths from a corrupt header are rejected before anything is allocated.
        if (expectedBytesCount < 0) {
            throw new Exception("Invalid response length: " + expectedBytesCount);
        }
        // Buffers are capped at 8192 bytes, so a large declared length is not allocated up front;
        // a length of 0 skips the loop and returns an empty array.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(expectedBytesCount, 8192));
        byte[] buffer = new byte[Math.min(expectedBytesCount, 8192)];
        int offset = 0;
        int count = expectedBytesCount;

        int attempt = 0;
        while (offset < expectedBytesCount) {
            // Polls every 100 ms and reads only when bytes are available. The miss counter resets
            // after each read, so the method gives up only after 50 empty polls in a row, about 5
            // seconds of silence.
            Thread.sleep(100);
            if (is.available() > 0) {
                // Never reads past the expected total: with 10000 bytes left and an 8192 buffer it
                // reads up to 8192, then up to 1808.
                int readBytes = is.read(buffer, 0, Math.min(count, buffer.length));
                if (readBytes < 0) {
                    throw new Exception("Failed to get data from connection stream. Connection closed");
                }
                bytes.write(buffer, 0, readBytes);
                offset += readBytes;
                count -= readBytes;
                attempt = 0;
            } else if (++attempt < 50) {
                continue;
            } else {
                throw new Exception("Failed to get data from connection stream. Possible internet problems");
            }
        }

        return bytes.toByteArray();
    }

    private void CloseSocketAndStream(Socket s, OutputStream os) {
        try {
            // Each close has its own catch, so a failing or null stream still lets the socket
            // close.
            os.close();
        } catch (Exception e) { }
        try {
            s.close();
        } catch (Exception e2) { }
    }

    private void LogProtocol(String format, Object... args) {
        Logger.Write(format, args);
    }
}
