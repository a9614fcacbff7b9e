// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): the messages
// a session has pending.
package psft.pt8.joa;

public interface IPSMessageCollection {

    long getCount();

    IPSMessage item(long index);

    boolean deleteAll();
}
