// Stand-in for the host's API (not in this repo): the host's context for the current thread (its object store).
package branobex.api;

public interface BranoBexContext {
}
