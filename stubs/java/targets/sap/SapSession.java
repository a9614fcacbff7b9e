// Part of the SAP stand-in (stubs/java/targets/sap): a logged-on RFC user (client, user, language)
// of the SAP stand-in.
package targets.sap;

public final class SapSession {
    public final String client;
    public final String user;
    public final String language;

    SapSession(String client, String user, String language) {
        this.client = client;
        this.user = user;
        this.language = language;
    }
}
