// Stand-in for PeopleSoft's Java component interface API (psjoa, not in any registry): the class of
// the API's jar that names the PeopleTools release it belongs to, which the connectors read by name.
package psft.pt8.net;

public class ND {

    /** The PeopleTools release of the stand-in application server. */
    static final String TOOLS_REL = "8.58.07";

    private ND() {
    }
}
