// Stand-in for the host's API (not in this repo): a host server of the cluster.
package branobex.object;

public class Server extends BranoBexObject {

    private Attributes<String, Object> _attributes = new Attributes<String, Object>();
    /** The server is switched off in the cluster and takes no work. */
    private boolean _inactive;

    public void setAttribute(String name, Object value) {
        _attributes.put(name, value);
    }

    /** A numeric setting of the server, e.g. maxRequestThreads; 0 when unset. */
    public int getInt(String name) {
        return _attributes.getInt(name);
    }

    public boolean isInactive() {
        return _inactive;
    }

    public void setInactive(boolean inactive) {
        _inactive = inactive;
    }
}
