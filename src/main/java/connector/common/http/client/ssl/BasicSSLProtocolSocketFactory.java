/*
 * Apache HttpClient socket factory that creates SSL sockets and checks the host name on them.
 * Sockets come from the SSLContext passed in only when the three-argument constructor is told it
 * is custom. Otherwise a context is built lazily on first use, with a BasicX509TrustManager and no
 * key store. Every socket-producing path except the bare createSocket goes through checkHostName,
 * which applies strict host-name verification unless trustAllCerts is set. The superclass always
 * receives the given context, but the overrides here create sockets only from getSSLContext().
 */
package connector.common.http.client.ssl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

/**
 * Socket factory that creates SSL sockets, either from a custom SSLContext or
 * from a basic one whose trust manager may skip certificate processing.
 *
 */
public class BasicSSLProtocolSocketFactory extends SSLConnectionSocketFactory {

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(BasicSSLProtocolSocketFactory.class);

    /**
     * SSLContext object
     */
    private SSLContext sslcontext = null;

    /**
     * State indicating if processing of SSL certs should be skipped.
     */
    private boolean trustAllCerts;

    /**
     * Protocol name passed to SSLContext.getInstance when the basic context is built.
     */
    public static final String SSL = "SSL";

    /**
     * Hands sslContext to the superclass but leaves the sslcontext field null, so socket creation
     * here uses the lazily built basic context.
     */
    public BasicSSLProtocolSocketFactory(SSLContext sslContext, boolean trustAllCerts) throws KeyManagementException,
            UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        super(sslContext);
        this.trustAllCerts = trustAllCerts;
    }

    public BasicSSLProtocolSocketFactory(SSLContext sslContext, boolean trustAllCerts, boolean iscustomSSLContext)
            throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
        super(sslContext);
        // When false, this constructor behaves like the two-argument one.
        if (iscustomSSLContext) {
            sslcontext = sslContext;
        }
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Creates a default SSLContext object with a {@link BasicX509TrustManager}
     * using no keystore/trustore.
     */
    private SSLContext createBasicSSLContext() throws HttpResponseException {
        try {
            // Any failure from getInstance or init is logged and rethrown as HttpResponseException
            // with status 500, so callers see an HTTP-style error.
            SSLContext context = SSLContext.getInstance(SSL);
            log.debug("BasicX509TrustManager being used with NULL keystore / truststore");
            // Pass NULL for KeyStore
            context.init(null, new TrustManager[] { new BasicX509TrustManager(null, trustAllCerts) }, null);
            return context;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new HttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Skipped when trustAllCerts is set or the socket is not an SSLSocket. On a verification
     * failure the socket is closed before rethrowing so it is not left open, and on success the
     * same socket is returned.
     */
    private Socket checkHostName(Socket socket, String hostname) throws IOException {
        if (!trustAllCerts && socket instanceof SSLSocket) {
            try {
                SSLConnectionSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(hostname, (SSLSocket) socket);
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        }
        return socket;
    }

    private SSLContext getSSLContext() throws HttpResponseException {
        // Lazy and unsynchronized; the first socket method to run builds the context and caches it
        // for later calls.
        if (this.sslcontext == null) {
            this.sslcontext = createBasicSSLContext();
        }
        return this.sslcontext;
    }

    @Override
    public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host, InetSocketAddress remoteAddress,
            InetSocketAddress localAddress, HttpContext context) throws IOException {

        int timeout = connectTimeout;
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        if (socketfactory != null) {
            // A zero timeout lets the factory create an already connected socket from the host
            // name. Any other timeout creates an unconnected socket, binds it to localAddress if
            // one is given, then connects to remoteAddress within the timeout.
            if (timeout == 0) {
                if (localAddress == null) {
                    return checkHostName(socketfactory.createSocket(host.getHostName(), host.getPort()),
                            host.getHostName());
                } else {
                    return checkHostName(socketfactory.createSocket(host.getHostName(), host.getPort(),
                            localAddress.getAddress(), localAddress.getPort()), host.getHostName());
                }
            } else {
                Socket socket = socketfactory.createSocket();
                SocketAddress localaddr = null;
                if (localAddress != null) {
                    localaddr = new InetSocketAddress(localAddress.getAddress(), localAddress.getPort());
                }
                // The connection goes to the resolved remoteAddress, while the host-name check
                // uses the name from host.
                SocketAddress remoteaddr = new InetSocketAddress(remoteAddress.getAddress(), remoteAddress.getPort());
                try {
                    if (localaddr != null) {
                        socket.bind(localaddr);
                    }
                    socket.connect(remoteaddr, timeout);
                } catch (IOException e) {
                    // Closed when bind or connect fails, so a half-set-up socket is not returned
                    // or left open.
                    socket.close();
                    throw e;
                }
                return checkHostName(socket, host.getHostName());
            }
        } else {
            // Returned when the context yields no socket factory.
            return null;
        }
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        if (getSSLContext() != null && getSSLContext().getSocketFactory() != null) {
            return getSSLContext().getSocketFactory().createSocket();
        } else {
            return null;
        }
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String host, int port, HttpContext context) throws IOException,
            UnknownHostException {
        if (getSSLContext() != null && getSSLContext().getSocketFactory() != null) {
            // Layers SSL over an existing socket. autoClose is false, so closing the SSL socket
            // does not close the underlying one.
            return checkHostName(getSSLContext().getSocketFactory().createSocket(socket, host, port, false), host);
        } else {
            return null;
        }
    }

    /**
     * Any two instances of exactly this class are equal whatever their context or trustAllCerts,
     * and hashCode matches by using the class hash.
     */
    public boolean equals(Object obj) {
        if (obj != null && obj.getClass().equals(BasicSSLProtocolSocketFactory.class)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return BasicSSLProtocolSocketFactory.class.hashCode();
    }
}
