// Stand-in for a class of axis2's HTTP transport (axis2-transport-http, served): the class of the
// served 1.8.2 jar with only the members that are used (the nested ProxyProperties, which the
// connectors fill and the jar's HTTPProxyConfigurator reads; the jar's HttpTransportPropertiesImpl
// extends the class), plus the nested Authenticator that axis2's older transport layout had here (later
// moved to impl.httpclient4.HttpTransportPropertiesImpl.Authenticator). SAPGRCConnector names both
// layouts and uses whichever the installed axis2 has; this copy lets it compile against the served
// jar, where the newer one is found first. It shadows the jar's class (stubs come first on the class
// path).
package org.apache.axis2.transport.http;

public abstract class HttpTransportProperties {

    public static class ProxyProperties {
        protected int proxyPort = -1;
        protected String domain;
        protected String passWord;
        protected String proxyHostName;
        protected String userName;

        public String getDomain() {
            return domain;
        }

        public String getPassWord() {
            return passWord;
        }

        public String getProxyHostName() {
            return proxyHostName;
        }

        public int getProxyPort() {
            return proxyPort;
        }

        public String getUserName() {
            return userName;
        }

        public void setPassWord(String passWord) {
            this.passWord = passWord;
        }

        public void setProxyName(String proxyHostName) {
            this.proxyHostName = proxyHostName;
        }

        public void setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }

    /** The older layout's Basic/Digest/NTLM settings (user, password, schemes, preemptive). */
    public static class Authenticator extends HTTPAuthenticator {

        private int port = -1;
        private String realm;

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getRealm() {
            return realm;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }

        public Object getAuthPolicyPref(String scheme) {
            return scheme;
        }
    }
}
