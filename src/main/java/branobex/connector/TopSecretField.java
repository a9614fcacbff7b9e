/*
 * Describes a named fixed-column line record field whose length is either given or taken from its
 * column span.
 */
package branobex.connector;

@Deprecated
@Trace
public class TopSecretField extends branobex.connector.LineRecordField {       
    public TopSecretField(String name, int startingCol, int endingCol, int length) {
        super(name, startingCol, endingCol);
        _length = length;
    }

    public TopSecretField(String name, int startingCol, int endingCol) {
        super(name, startingCol, endingCol);
        // Columns 5 to 12 give a length of 7.
        _length = endingCol - startingCol;
    }
}
