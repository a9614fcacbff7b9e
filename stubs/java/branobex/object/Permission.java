// Stand-in for the host's API (not in this repo): rights held on a target (a direct permission of an account or group).
package branobex.object;

import java.io.Serializable;
import java.util.List;

import branobex.tools.Util;

public class Permission implements Serializable, Cloneable {

    /** Comma-separated rights. */
    private String _rights;
    private String _target;
    private String _annotation;

    public Permission() {
    }

    public Permission(String rights, String target) {
        _rights = rights;
        _target = target;
    }

    public Permission(List<String> rights, String target) {
        this(Util.listToCsv(rights), target);
    }

    public String getRights() {
        return _rights;
    }

    public void setRights(String rights) {
        _rights = rights;
    }

    public List<String> getRightsList() {
        return Util.csvToList(_rights);
    }

    public String getTarget() {
        return _target;
    }

    public void setTarget(String target) {
        _target = target;
    }

    public void setAnnotation(String annotation) {
        _annotation = annotation;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
