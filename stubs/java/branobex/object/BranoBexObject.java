// Stand-in for the host's API (not in this repo): base of the host's named objects.
package branobex.object;

import java.io.Serializable;

import branobex.tools.GeneralException;
import branobex.tools.xml.XMLObjectFactory;

public abstract class BranoBexObject implements Serializable {

    private String _id;
    private String _name;

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /** Forgets the id, so a copy is saved as a new object. */
    public void clearPersistentIdentity() {
        _id = null;
    }

    /** A copy that shares nothing with this object. */
    public Object deepCopy(Resolver resolver) throws GeneralException {
        return XMLObjectFactory.getInstance().clone(this, resolver);
    }

    public String toXml() throws GeneralException {
        return XMLObjectFactory.getInstance().toXml(this);
    }

    /** The object that toXml() wrote. */
    public static Object parseXml(Resolver resolver, String xml) throws GeneralException {
        return XMLObjectFactory.getInstance().parseXml(xml);
    }
}
