/*
 * Builds a line record by id, optionally adding one field right after construction.
 */
package branobex.connector;

@Deprecated
@Trace
public class TopSecretRecord extends branobex.connector.LineRecord {
    public TopSecretRecord(String id) {
        super(id);
    }

    public TopSecretRecord(String id, TopSecretField field) {
        this(id);
        addField(field);
    }
}
