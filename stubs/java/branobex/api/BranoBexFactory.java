// Stand-in for the host's API (not in this repo): hands out the host's context for the current thread.
package branobex.api;

public class BranoBexFactory {

    private static final ThreadLocal<BranoBexContext> CONTEXT = new ThreadLocal<BranoBexContext>();

    /** The context set for this thread, or null outside the host. */
    public static BranoBexContext getCurrentContext() {
        return CONTEXT.get();
    }

    public static void setCurrentContext(BranoBexContext context) {
        CONTEXT.set(context);
    }
}
