package branobex.connector;

public class OracleAppsHRMSConnector extends JDBCConnector
{

    /**
     * Declares no members, so iteration behaves exactly as in JDBCObjectIterator.
     */
    protected class OracleAppsHRMSObjectIterator extends JDBCObjectIterator
    {
    }

    /**
     * Package-private, so only branobex.connector code can name these modes.
     */
    enum UpdateModes {
        CORRECTION,
        UPDATE,
        UPDATE_CHANGE_INSERT,
        UPDATE_OVERRIDE; 
    }
}
