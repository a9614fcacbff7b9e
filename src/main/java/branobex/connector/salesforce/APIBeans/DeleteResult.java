package branobex.connector.salesforce.APIBeans;

/**
 * The outcome of one record of a partner Delete call: its id, whether it succeeded, its errors.
 */
public class DeleteResult {

    private String id;
    private boolean success;
    private Error[] errors;

    public void setId(String id) {
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Error[] getErrors() {
        return errors;
    }

    public void setErrors(Error[] errors) {
        this.errors = errors;
    }
}
