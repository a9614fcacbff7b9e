package connector.common.oauth2.common;

/**
 * Access token types, as written in the Authorization header.
 */
public enum TokenType {
    BEARER("Bearer");

    private final String value;

    TokenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Returns the header form, e.g. "Bearer". */
    @Override
    public String toString() {
        return value;
    }
}
