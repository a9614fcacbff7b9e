// Stand-in for the host's API (not in this repo): one field of a provisioning form.
package branobex.object;

public class Field extends BranoBexObject {
}
