// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): one message
// of a session, numbered by message set and number.
package psft.pt8.joa;

public interface IPSMessage {

    String getText();

    long getMessageSetNumber();

    long getMessageNumber();
}
