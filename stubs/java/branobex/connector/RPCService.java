// Stand-in for the host's API (not in this repo): the client of IQService, the host's RPC service on a Windows machine.
package branobex.connector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import eldevan.ConnectorServices;

/**
 * Each execute opens a connection to the service (TLS when asked), writes the request as a
 * serialized RpcRequest and reads back a serialized RpcResponse. When the port cannot be
 * reached and a secondary port is set, the secondary port is tried.
 */
public class RPCService {

    private static final int CONNECT_TIMEOUT_MILLIS = 30000;

    private String _host;
    private int _port;
    private boolean _performInit;
    private boolean _useTls;
    private boolean _disableHostnameVerification;
    private int _secondaryPort;
    private int _secondaryTlsPort;
    private ConnectorServices _connectorServices;
    private List<String> _encryptedAttributes = new ArrayList<String>();

    public RPCService(String host, int port, boolean performInit, boolean useTls,
                      boolean disableHostnameVerification, int secondaryPort, int secondaryTlsPort) {
        _host = host;
        _port = port;
        _performInit = performInit;
        _useTls = useTls;
        _disableHostnameVerification = disableHostnameVerification;
        _secondaryPort = secondaryPort;
        _secondaryTlsPort = secondaryTlsPort;
    }

    public void setConnectorServices(ConnectorServices connectorServices) {
        _connectorServices = connectorServices;
    }

    /** Names an argument (a * matches any text) whose value is sent as a secret. */
    public void addEncryptedAttribute(String name) {
        _encryptedAttributes.add(name);
    }

    /**
     * Sends the request and returns the service's response. A response carrying errors is
     * thrown as a GeneralException with the errors' text.
     */
    public RpcResponse execute(RpcRequest request) throws GeneralException {
        if (!_encryptedAttributes.isEmpty())
            request.setEncryptedAttributes(_encryptedAttributes);
        RpcResponse response;
        try (Socket socket = connect()) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            response = (RpcResponse) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new GeneralException("Unable to reach IQService at " + _host + ":" + _port + ": " + e.getMessage(), e);
        }
        if (response == null)
            throw new GeneralException("IQService returned no response.");
        if (response.hasErrors())
            throw new GeneralException("Errors returned from IQService. " + Util.listToCsv(response.getErrors()));
        return response;
    }

    private Socket connect() throws IOException {
        int secondary = _useTls ? _secondaryTlsPort : _secondaryPort;
        try {
            return open(_port);
        } catch (IOException e) {
            if (secondary > 0 && secondary != _port)
                return open(secondary);
            throw e;
        }
    }

    private Socket open(int port) throws IOException {
        Socket socket;
        if (_useTls) {
            SSLSocket ssl = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (!_disableHostnameVerification) {
                SSLParameters params = ssl.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }
            socket = ssl;
        } else {
            socket = new Socket();
        }
        socket.connect(new InetSocketAddress(_host, port), CONNECT_TIMEOUT_MILLIS);
        return socket;
    }

    /**
     * A secret as it travels inside a request (Base64 of its UTF-8 bytes); IQService reads it
     * back. Transport encoding only, not encryption: the connection is protected by TLS when asked.
     */
    public static String encode(String value) {
        return (value == null) ? null
                : java.util.Base64.getEncoder().encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Nothing stays open between calls. */
    public void close() {
    }
}
