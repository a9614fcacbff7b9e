// Stand-in for the host's API (not in this repo): a host server of the cluster.
package branobex.object;

public class Server extends BranoBexObject {
}
