package branobex.connector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class OracleAppsHRMSConnector extends JDBCConnector {

	enum ObjectType {
		UNKNOWN, ACCOUNT, ROLE
	}

	/*
	 * Holds the state used during JDBC aggregation
	 */
	protected class OracleAppsHRMSObjectIterator extends JDBCObjectIterator {
		Map<String, Object> _ops;
		protected ResourceObject _next;
		protected ResultSet _result;
		protected Schema _schema;
		protected Connection _connection;
		protected PreparedStatement _statement;
		/**
		 * Private, unlike the other fields, so subclasses of this iterator cannot read or replace
		 * the person ID list directly.
		 */
		private List<String> _personIDs;
		protected List<ResourceObject> _nextList;
	}
}
