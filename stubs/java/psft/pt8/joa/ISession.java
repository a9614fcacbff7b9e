// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): a session
// with the application server. The connectors call it by reflection through this interface.
package psft.pt8.joa;

public interface ISession {

    /** Signs on at "host:port" as a PeopleSoft user; false (and a message pending) when it can't. */
    boolean connect(long id, String appServer, String user, String password, byte[] token);

    /** connect, also giving the application server's domain connection password. */
    boolean connectS(long id, String appServer, String user, String password, byte[] token, String domainPassword);

    boolean disconnect();

    /** The component interface of that name, or null (and a message pending). */
    Object getCompIntfc(String name);

    boolean getErrorPending();

    boolean getWarningPending();

    IPSMessageCollection getPSMessages();
}
