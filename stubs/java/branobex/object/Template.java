// Stand-in for the host's API (not in this repo): a provisioning form template of an application.
package branobex.object;

public class Template extends BranoBexObject {

    /** The kind of request the template is for. */
    public enum Usage { Create, Update, Delete }
}
