/*
 * Builds a Spring HTTP-invoker client for the RSA command server from JNDI-style Properties: URL,
 * user name, password, hostname checking and timeouts. The constructor builds the interceptor once
 * and then tries to create a server proxy, so bad settings show up as a NamingException unless
 * retry is requested. Each later getCommandServer call creates a new proxy around that same stored
 * interceptor. generateCacheableTarget hands out a CacheableHttpTarget bound to one such proxy.
 */
package eldevan.connector.rsa;

import com.rsa.command.CommandServerInterface;
import com.rsa.command.CommandTarget;
import com.rsa.common.SystemException;

import connector.common.Util;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientInterceptor;

final
class HttpTarget
    extends CacheableHttpTarget
{
    private static final long serialVersionUID = 20080623L;

    /**
     * Both timeout properties are read as whole seconds and turned into milliseconds by
     * multiplying by 1000.
     */
    public static final String COMMAND_TARGET_SOCKET_TIMEOUT ="COMMAND_TARGET_SOCKET_TIMEOUT";
    public static final String COMMAND_TARGET_CONNECTION_TIMEOUT = "COMMAND_TARGET_CONNECTION_TIMEOUT";
    private final HttpInvokerClientInterceptor interceptor;

    
    /** Constructor
     * 
     * @param properties
     * @throws Exception
     */
    HttpTarget(Properties properties)
        throws Exception
    {
        // The interceptor must be set before the probe below, because getCommandServer builds its
        // proxy from this field.
        interceptor = getClientInterceptor(properties);
        try {
            /* Check that a server proxy can be created. */
            getCommandServer();
        } catch (SystemException e) {
            // If the property is "yes" in any letter case, the failed probe is ignored and
            // construction succeeds. Otherwise the cause of the wrapped exception, the one
            // getCommandServer caught, becomes the NamingException's root cause.
            if(!"YES".equalsIgnoreCase(properties.getProperty("RETRY_AT_FIRST_COMMAND_IF_FAIL"))) {
                NamingException ne = new NamingException("Failed to connect");
                ne.setRootCause(e.getCause());
                throw ne;
            }
        }
    }

    /* (non-Javadoc)
      * @see com.rsa.command.CommandTarget#generateCacheableTarget()
      */

    @Override
    public CommandTarget generateCacheableTarget()
        throws SystemException {
        // The new target keeps a single proxy built here, and a failure to build it surfaces as
        // SystemException.
        return new CacheableHttpTarget(getCommandServer());
    }


    /* (non-Javadoc)
     * @see com.rsa.command.CommandTarget#getCommandServer()
     */
    @Override
    protected CommandServerInterface getCommandServer()
    {
        try {
            // The proxy implements CommandServerInterface and sends every call through the stored
            // interceptor.
            return ProxyFactory.getProxy(CommandServerInterface.class, this.interceptor);
        } catch (Exception e) {
            // Any exception is wrapped in SystemException, which is the type the constructor's
            // probe catches.
            throw new SystemException("Failed to connect", e);
        }
    }




    /**
      * Get a client interceptor.
      * @param properties
      * @return
      */
    private HttpInvokerClientInterceptor getClientInterceptor(Properties properties)
    {
        HttpInvokerClientInterceptor clientInterceptor;
        CredentialsProvider credentialsProvider;
        CloseableHttpClient httpclient;
        HttpComponentsHttpInvokerRequestExecutor executor;
        String socketTimeout, connectionTimeout;

        clientInterceptor = new HttpInvokerClientInterceptor();
        // The server URL comes from Context.PROVIDER_URL.
        clientInterceptor.setServiceUrl(properties.getProperty(Context.PROVIDER_URL));

        credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host, port or realm that challenges the
        // client.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                properties.getProperty(Context.SECURITY_PRINCIPAL),
                properties.getProperty(Context.SECURITY_CREDENTIALS)));

        HttpClientBuilder builder = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider);
        // Hostname verification is on unless enableHostNameVerification is explicitly set to false
        builder.setSSLHostnameVerifier(new DefaultHostnameVerifier());
        // Properties.get is used instead of getProperty, so a non-String value such as a Boolean
        // can be passed. Only a present value that Util.otob maps to false turns verification off.
        Object enableHostNameVerification = properties.get("enableHostNameVerification");
        if(enableHostNameVerification != null && !Util.otob(enableHostNameVerification)){
            builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
        }
        // useSystemProperties makes the client also honour the standard JVM networking system
        // properties, such as proxy and SSL settings.
        httpclient = builder.useSystemProperties().build();

        executor = new HttpComponentsHttpInvokerRequestExecutor(httpclient);

        // Define the socket timeout. Its default value is 10 minutes
        socketTimeout = properties.getProperty(COMMAND_TARGET_SOCKET_TIMEOUT, "600");
        // For example, the default "600" gives 600000 ms. A non-numeric value throws
        // NumberFormatException out of the constructor. Values above 2147483 seconds overflow the
        // int product.
        executor.setReadTimeout(Integer.parseInt(socketTimeout) * 1000);

        // If the connection timeout is not set up, it has a value of 30 seconds
        connectionTimeout = properties.getProperty(COMMAND_TARGET_CONNECTION_TIMEOUT,"30");
        // For example, "30" gives 30000 ms.
        executor.setConnectTimeout(Integer.parseInt(connectionTimeout) * 1000);

        clientInterceptor.setHttpInvokerRequestExecutor(executor);

        return clientInterceptor;
    }


    /**
     * Shows the interceptor rather than the server proxy, since this class does not keep a proxy
     * in a field.
     */
    @Override
    public String toString()
    {
        StringBuilder builder;

        builder = new StringBuilder();
        builder.append("HttpTarget [interceptor=");
        builder.append(this.interceptor);
        builder.append(']');

        return builder.toString();
    }
}
