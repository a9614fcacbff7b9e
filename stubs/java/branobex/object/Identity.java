// Stand-in for the host's API (not in this repo): a person known to the host.
package branobex.object;

public class Identity extends BranoBexObject {

    private String _email;

    public String getEmail() {
        return _email;
    }
}
