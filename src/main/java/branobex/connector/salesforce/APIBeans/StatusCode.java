package branobex.connector.salesforce.APIBeans;

/**
 * The status code of an error in a save or delete result (e.g. DUPLICATE_USERNAME).
 */
public class StatusCode {

    private String value;

    public StatusCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
