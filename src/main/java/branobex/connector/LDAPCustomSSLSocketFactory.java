/*
 * Provides an SSL socket factory for LDAP connections whose sockets come from a TLS context
 * holding one trust manager that hands certificate checks to the platform's default trust store.
 * getDefault builds a fresh instance, whose constructor creates that context, and each
 * createSocket overload and both cipher-suite queries then forward to the wrapped platform
 * factory. Each constructor, and each public method other than the aspect accessors, records a
 * join point and reports entry, exit with its result, or the thrown exception to a per-class
 * ConnectorTracingAspect, rethrowing the exception unchanged. The join-point descriptors and
 * aspect instances are set up once in the static initializers, before any instance can exist.
 */
package branobex.connector;

import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class LDAPCustomSSLSocketFactory extends SSLSocketFactory {
   /**
    * Platform factory that all socket creation and cipher-suite queries go to; set only by the
    * constructor, and left unset when the TLS context could not be built.
    */
   private SSLSocketFactory factory;
   /**
    * Shared logger, obtained in the static initializer under the LDAPConnector class rather than
    * this one, so its messages fall under that category; the nested trust manager logs through it
    * too.
    */
   private static Log log;
   /**
    * Tracing aspect for this class, created once during class initialization and handed out by the
    * accessor that every traced member calls.
    */
   private transient static ConnectorTracingAspect tracingAspectInstance;
   /**
    * Descriptors filled by preClinit: 0 is the static initializer, 1 the constructor, 2
    * getDefault, 3 to 7 the createSocket overloads in declaration order, 8 and 9 the two
    * cipher-suite queries.
    */
   private static JoinPoint.StaticPart joinPoint0;
   private static JoinPoint.StaticPart joinPoint1;
   private static JoinPoint.StaticPart joinPoint2;
   private static JoinPoint.StaticPart joinPoint3;
   private static JoinPoint.StaticPart joinPoint4;
   private static JoinPoint.StaticPart joinPoint5;
   private static JoinPoint.StaticPart joinPoint6;
   private static JoinPoint.StaticPart joinPoint7;
   private static JoinPoint.StaticPart joinPoint8;
   private static JoinPoint.StaticPart joinPoint9;

   public LDAPCustomSSLSocketFactory() {
      // The join point carries this as both this and target with no arguments, and the entry, exit
      // and throw reports below all share it.
      JoinPoint point = Factory.makeJP(joinPoint1, this, this);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);

         try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, and the only trust manager is bound to this factory
            // instance because it is a non-static nested class.
            sslContext.init(null, new TrustManager[]{new LDAPCustomSSLSocketFactory.AllowAllTrustManager()}, new SecureRandom());
            this.factory = sslContext.getSocketFactory();
         } catch (Exception ex) {
            if (log.isErrorEnabled()) {
               log.error(new StringBuilder("Exception getting custom socket factory.").append(ex.getMessage()).toString(), ex);
            }
         }

         // Exit is reported after the context setup on both the success and the logged-failure
         // paths.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
         throw e;
      }
   }

   /**
    * Returns a new factory on every call rather than a shared one, so each caller gets its own TLS
    * context and trust manager.
    */
   public static SocketFactory getDefault() {
      JoinPoint point = Factory.makeJP(joinPoint2, null, null);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         LDAPCustomSSLSocketFactory socketFactory = new LDAPCustomSSLSocketFactory();
         // The exit report receives the created instance as the traced result.
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, socketFactory);
         return socketFactory;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Layers TLS over an already connected socket; autoClose decides whether closing the returned
    * socket also closes the one passed in. The arguments are copied and boxed into an array so the
    * join point can carry them.
    */
   public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      boolean autoCloseArg = autoClose;
      int portArg = port;
      String hostArg = host;
      Socket socketArg = socket;
      JoinPoint.StaticPart staticPart = joinPoint3;
      Object[] args = new Object[]{socketArg, hostArg, Conversions.intObject(portArg), Conversions.booleanObject(autoCloseArg)};
      JoinPoint point = Factory.makeJP(staticPart, this, this, args);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         Socket result = this.factory.createSocket(socket, host, port, autoClose);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Connects to address and port with the local end bound to localAddress and localPort; all four
    * values are boxed for the join point before delegation.
    */
   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      int localPortArg = localPort;
      InetAddress localAddressArg = localAddress;
      int portArg = port;
      InetAddress addressArg = address;
      JoinPoint.StaticPart staticPart = joinPoint4;
      Object[] args = new Object[]{addressArg, Conversions.intObject(portArg), localAddressArg, Conversions.intObject(localPortArg)};
      JoinPoint point = Factory.makeJP(staticPart, this, this, args);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         Socket result = this.factory.createSocket(address, port, localAddress, localPort);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   public Socket createSocket(InetAddress address, int port) throws IOException {
      // With only two arguments, makeJP takes them directly instead of through an array.
      JoinPoint point = Factory.makeJP(joinPoint5, this, this, address, Conversions.intObject(port));

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         Socket result = this.factory.createSocket(address, port);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   /**
    * Same as the address form, except that the remote host is named by a string and resolution is
    * left to the platform factory.
    */
   public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
      int localPortArg = localPort;
      InetAddress localAddressArg = localAddress;
      int portArg = port;
      String hostArg = host;
      JoinPoint.StaticPart staticPart = joinPoint6;
      Object[] args = new Object[]{hostArg, Conversions.intObject(portArg), localAddressArg, Conversions.intObject(localPortArg)};
      JoinPoint point = Factory.makeJP(staticPart, this, this, args);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         Socket result = this.factory.createSocket(host, port, localAddress, localPort);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   public Socket createSocket(String host, int port) throws IOException {
      // Host and boxed port go straight to makeJP, as in the two-argument address overload.
      JoinPoint point = Factory.makeJP(joinPoint7, this, this, host, Conversions.intObject(port));

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         Socket result = this.factory.createSocket(host, port);
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, result);
         return result;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   // Reports all supported suites as the defaults.
   public String[] getDefaultCipherSuites() {
      JoinPoint point = Factory.makeJP(joinPoint8, this, this);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Callers asking for defaults therefore get the same array contents as
         // getSupportedCipherSuites.
         String[] cipherSuites = this.factory.getSupportedCipherSuites();
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, cipherSuites);
         return cipherSuites;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   public String[] getSupportedCipherSuites() {
      JoinPoint point = Factory.makeJP(joinPoint9, this, this);

      try {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
         // Delegates unchanged; the list depends only on the TLS context built in the constructor.
         String[] cipherSuites = this.factory.getSupportedCipherSuites();
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, cipherSuites);
         return cipherSuites;
      } catch (Throwable e) {
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
         throw e;
      }
   }

   public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
      // Assigned once in the static initializer, before any constructor or method can run, so
      // traced members never see it unset.
      return tracingAspectInstance;
   }

   static {
      // Descriptors must exist first, since joinPoint0 is handed to initLogger below and every
      // traced member builds its join point from them.
      preClinit();
      tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LDAPCustomSSLSocketFactory");

      try {
         // Logger lookup is guarded so a failure still reports the static-initialization join
         // point before rethrowing; an ExceptionInInitializerError is rethrown directly, skipping
         // that report.
         log = LogFactory.getLog(LDAPConnector.class);
      } catch (Throwable e) {
         if (e instanceof ExceptionInInitializerError) {
            throw (ExceptionInInitializerError)e;
         } else {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(joinPoint0);
            throw e;
         }
      }

      // On success the aspect gets the static-initialization join point once the logger is ready.
      ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(joinPoint0);
   }

   private static void preClinit() {
      // Each descriptor records the join-point kind and a signature made of modifiers, declaring
      // type, parameter types and names, exceptions and return type, plus a number, all under the
      // source name given here.
      Factory factory = new Factory("LDAPCustomSSLSocketFactory.java", LDAPCustomSSLSocketFactory.class);
      joinPoint0 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.LDAPCustomSSLSocketFactory"), 44);
      joinPoint1 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.LDAPCustomSSLSocketFactory", "", "", ""), 51);
      joinPoint2 = factory.makeSJP("method-execution", factory.makeMethodSig("9", "getDefault", "branobex.connector.LDAPCustomSSLSocketFactory", "", "", "", "javax.net.SocketFactory"), 64);
      joinPoint3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", "java.net.Socket:java.lang.String:int:boolean", "socket:s:i:flag", "java.io.IOException", "java.net.Socket"), 68);
      joinPoint4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", "java.net.InetAddress:int:java.net.InetAddress:int", "inaddr:i:inaddr1:j", "java.io.IOException", "java.net.Socket"), 72);
      joinPoint5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", "java.net.InetAddress:int", "inaddr:i", "java.io.IOException", "java.net.Socket"), 76);
      joinPoint6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", "java.lang.String:int:java.net.InetAddress:int", "s:i:inaddr:j", "java.io.IOException", "java.net.Socket"), 80);
      joinPoint7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "createSocket", "branobex.connector.LDAPCustomSSLSocketFactory", "java.lang.String:int", "s:i", "java.io.IOException", "java.net.Socket"), 84);
      joinPoint8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultCipherSuites", "branobex.connector.LDAPCustomSSLSocketFactory", "", "", "", "[Ljava.lang.String;"), 88);
      joinPoint9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedCipherSuites", "branobex.connector.LDAPCustomSSLSocketFactory", "", "", "", "[Ljava.lang.String;"), 92);
   }

   // Checks certificates against the platform's default trust store.
   public class AllowAllTrustManager implements X509TrustManager {
      /**
       * Platform X509 trust manager used for every check; null when loadDefaultTrustManager found
       * none or failed, and then the check methods reject every chain.
       */
      private X509TrustManager defaultTrustManager;
      /**
       * Separate tracing state for the nested class, set up by its own static initializer.
       */
      private transient static ConnectorTracingAspect tracingAspectInstance;
      /**
       * Descriptors: 0 the constructor, 1 getAcceptedIssuers, 2 checkClientTrusted, 3
       * checkServerTrusted, 4 the static initializer.
       */
      private static JoinPoint.StaticPart joinPoint0;
      private static JoinPoint.StaticPart joinPoint1;
      private static JoinPoint.StaticPart joinPoint2;
      private static JoinPoint.StaticPart joinPoint3;
      private static JoinPoint.StaticPart joinPoint4;

      public AllowAllTrustManager() {
         // The enclosing factory is passed as the join point's argument, matching the single
         // parameter recorded in joinPoint0's constructor signature.
         JoinPoint point = Factory.makeJP(joinPoint0, this, this, LDAPCustomSSLSocketFactory.this);

         try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            // The manager chosen here serves this instance for its whole life; it is not looked up
            // again per check.
            this.defaultTrustManager = this.loadDefaultTrustManager();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
         } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, e);
            throw e;
         }
      }

      public X509Certificate[] getAcceptedIssuers() {
         JoinPoint point = Factory.makeJP(joinPoint1, this, this);

         try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // With no default manager an empty array comes back instead of null, so callers can
            // iterate without a null check.
            X509Certificate[] certificates = this.defaultTrustManager != null ? this.defaultTrustManager.getAcceptedIssuers() : new X509Certificate[0];
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, certificates);
            return certificates;
         } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
         }
      }

      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         JoinPoint point = Factory.makeJP(joinPoint2, this, this, chain, authType);

         try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Without a default manager every chain is rejected by throwing CertificateException,
            // never accepted.
            if (this.defaultTrustManager == null) {
               throw new CertificateException("No default trust manager available.");
            }
            // Validation and any CertificateException come entirely from the platform manager;
            // exit is reported with a null result since nothing is returned.
            this.defaultTrustManager.checkClientTrusted(chain, authType);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
         } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
         }
      }

      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         JoinPoint point = Factory.makeJP(joinPoint3, this, this, chain, authType);

         try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // Server chains follow the same rule: rejected when no default manager was loaded,
            // otherwise judged by the platform manager.
            if (this.defaultTrustManager == null) {
               throw new CertificateException("No default trust manager available.");
            }
            this.defaultTrustManager.checkServerTrusted(chain, authType);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
         } catch (Throwable e) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, e);
            throw e;
         }
      }

      private X509TrustManager loadDefaultTrustManager() {
         try {
            // Init with a null KeyStore makes the factory use the platform's default trust store
            // for the default algorithm.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            // Returns the first X509 manager found; if none matches, the loop falls through to the
            // null return.
            for (TrustManager tm : tmf.getTrustManagers()) {
               if (tm instanceof X509TrustManager) {
                  return (X509TrustManager) tm;
               }
            }
         } catch (GeneralSecurityException ex) {
            // Algorithm or key-store failures are logged through the outer class's logger and
            // yield null instead of an exception.
            if (LDAPCustomSSLSocketFactory.log.isErrorEnabled()) {
               LDAPCustomSSLSocketFactory.log.error(new StringBuilder("Exception getting default trust manager.").append(ex.getMessage()).toString(), ex);
            }
         }
         return null;
      }

      public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
         return tracingAspectInstance;
      }

      static {
         // Descriptors first, then the aspect instance, then the static-initialization report, the
         // same order as the outer class but with no guarded step in between.
         preClinit();
         tracingAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager");
         ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(joinPoint4);
      }

      private static void preClinit() {
         // Descriptors here name the nested class, and its constructor signature lists the
         // enclosing factory type as the only parameter.
         Factory factory = new Factory("LDAPCustomSSLSocketFactory.java", AllowAllTrustManager.class);
         joinPoint0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", "branobex.connector.LDAPCustomSSLSocketFactory", "arg0", ""), 100);
         joinPoint1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAcceptedIssuers", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", "", "", "", "[Ljava.security.cert.X509Certificate;"), 101);
         joinPoint2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "checkClientTrusted", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", "[Ljava.security.cert.X509Certificate;:java.lang.String", "chain:authType", "java.security.cert.CertificateException", "void"), 104);
         joinPoint3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "checkServerTrusted", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager", "[Ljava.security.cert.X509Certificate;:java.lang.String", "chain:authType", "java.security.cert.CertificateException", "void"), 107);
         joinPoint4 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.LDAPCustomSSLSocketFactory$AllowAllTrustManager"), 0);
      }
   }
}
