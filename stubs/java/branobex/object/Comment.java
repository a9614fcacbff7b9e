// Stand-in for the host's API (not in this repo): a comment kept on an object.
package branobex.object;

public class Comment extends BranoBexObject {
}
