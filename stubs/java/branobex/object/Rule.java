// Stand-in for the host's API (not in this repo): a named script the host runs for a connector.
package branobex.object;

public class Rule extends BranoBexObject {

    private String _source;

    /** The rule's script text. */
    public String getSource() {
        return _source;
    }

    public void setSource(String source) {
        _source = source;
    }
}
