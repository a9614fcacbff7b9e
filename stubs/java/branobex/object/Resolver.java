// Stand-in for the host's API (not in this repo): the host's object store handle, passed through to copies and parsers.
package branobex.object;

public interface Resolver {
}
