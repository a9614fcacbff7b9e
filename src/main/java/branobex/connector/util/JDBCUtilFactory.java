/*
 * Chooses a connection pool by probing the classpath: when the DBCP 2 and Pool 2 classes load, a
 * DBCPPoolVersion2 supplies the pooled connection; otherwise the DBCP 1 and Pool 1 classes are
 * tried with DBCPPoolVersion1; if neither set loads, the error is logged and a GeneralException is
 * thrown.
 */
package branobex.connector.util;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

public class JDBCUtilFactory {
	
	private static Log log = LogFactory.getLog(JDBCUtilFactory.class);
	
	/**
	 * Holds the pool chosen by the latest getJDBCImpl call, replaced on every call.
	 */
	AbstractDBCPPOOL connectionDBCPPOOL;
	
	public JDBCUtilFactory() {
	}
	
	public Connection getJDBCImpl(String url, String user, String pass, Map args, Properties props) throws Exception{
		 try {
			 //try to make it version 2
			 Class.forName("org.apache.commons.dbcp2.ConnectionFactory");
			 Class.forName("org.apache.commons.pool2.ObjectPool");
			 connectionDBCPPOOL = new DBCPPoolVersion2();
			 return connectionDBCPPOOL.getPooledConnection(url, user, pass, args, props);
		}catch(ClassNotFoundException e){
			try{
				//if that fails for some reason fall back to version 1
				Class.forName("org.apache.commons.dbcp.ConnectionFactory");
				Class.forName("org.apache.commons.pool.ObjectPool");
				 connectionDBCPPOOL = new DBCPPoolVersion1();
				 return connectionDBCPPOOL.getPooledConnection(url, user, pass, args, props);
			}catch(ClassNotFoundException ex){
				log.error("Dbcp and pool jars are absent at run time");
				// The ClassNotFoundException is passed to GeneralException as its cause.
				throw new GeneralException(ex);
			}
		}
	}
}
