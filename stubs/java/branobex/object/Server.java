// Stand-in for the host's API (not in this repo): a host server of the cluster.
package branobex.object;

public class Server extends BranoBexObject {

    private Attributes<String, Object> _attributes;

    /** The server is switched off in the cluster and takes no work. */
    private boolean _inactive;

    public boolean isInactive() {
        return _inactive;
    }

    /** The server's setting as a number; 0 when it is not set. */
    public int getInt(String name) {
        return (_attributes != null) ? _attributes.getInt(name) : 0;
    }
}
