// Stand-in for the host's open-connector SPI (not in this repo): a right held on a target (target, rights, annotation).
package eldevan;

public class Permission {

    private String target;
    private String rights;
    private String annotation;

    public Permission() {
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getRights() {
        return rights;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    @Override
    public String toString() {
        return "Permission[" + target + ", " + rights + (annotation == null ? "" : ", " + annotation) + "]";
    }
}
