package branobex.connector.salesforce.APIBeans;

/**
 * One error of a save or delete result: the fields it concerns, its message and status code.
 */
public class Error {

    private String[] fields;
    private String message;
    private StatusCode statusCode;

    public Error(String[] fields, String message, StatusCode statusCode) {
        this.fields = fields;
        this.message = message;
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }
}
