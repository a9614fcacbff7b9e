// Stand-in for the host's API (not in this repo): the host's system configuration object.
package branobex.object;

public class Configuration extends BranoBexObject {
}
