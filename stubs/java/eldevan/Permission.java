// Stand-in for the host's open-connector SPI (not in this repo): a right held on a target (target, rights, annotation).
package eldevan;

public class Permission {

    private String target;
    private String rights;
    private String annotation;

    public Permission() {
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setRights(String rights) {
        this.rights = rights;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    @Override
    public String toString() {
        return "Permission[" + target + ", " + rights + (annotation == null ? "" : ", " + annotation) + "]";
    }
}
