// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): the entry
// point that the PeopleSoft connectors load by name ("psft.pt8.joa.API") to make a session.
package psft.pt8.joa;

public class API {

    /** A new session, not yet connected. */
    public static ISession createSession() {
        return new Session();
    }
}
