// Stand-in for the host's API (not in this repo): an account of an identity on an application.
package branobex.object;

public class Link extends BranoBexObject {
}
