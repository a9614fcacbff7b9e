/*
 * Wraps one shared ConnectSM connection and offers user, connection, group, permission, handshake
 * and download operations, each of which hands that connection to a helper such as SMUser,
 * SMEntitlementObject, SMUtil, Handshake or Download. The one-call operations close the
 * connection's sockets in a finally block, so the sockets are closed whether the helper returns or
 * throws. Downloads keep state between calls: the first download call creates and starts a
 * Download, and each call returns the next block. The sockets then stay open until the Download
 * reports complete or downLoadEnd sends the end message. getCGDetails builds its own request and
 * parses the keyword/value reply with parseCGResponse.
 */
package branobex.connector.sm;

import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMWrapper {

    /**
     * Every operation goes through this connection. It is built once in the constructor and
     * reused, and most methods close its sockets before returning.
     */
    ConnectSM m_objConnectSM;
    /**
     * Stays null until download or downloadResourceAndPermissions first runs. downloadNext and
     * downloadNextResourceAndAce dereference it, so calling either of them first throws a
     * NullPointerException.
     */
    Download dwnload;
    /**
     * Set only after the first download call has started the transfer. Nothing here sets it back
     * to false, so later download calls on this instance only fetch further blocks, even when
     * given a different objType or blockSize.
     */
    boolean downloadStarted;
    /**
     * Becomes true only when downLoadEnd's end message went out without an IOException. After
     * that, downLoadEnd and downLoadEndAgent send nothing more.
     */
    boolean _sentDownload;

    private static Log log = LogFactory.getLog(SMWrapper.class);

    /**
     * Both constructors leave the download flags false and pass the connection settings to a new
     * ConnectSM. A GeneralException from ConnectSM propagates and leaves no wrapper.
     */
    @Deprecated
    public SMWrapper(String appName, String strHost, int nPort, String strMSCSName, String strMSCSType, String strMSCSAdmin,
                     String strEncrypt, String desKeyFileName, String charset, int sm_timeout, boolean limitNoOftrans,
                     String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation,
                     String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password,
                     boolean disableHostnameVerification, String cgCertSubject) throws GeneralException {
        downloadStarted = false;
        _sentDownload = false;
        m_objConnectSM = new ConnectSM(appName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin,
                strEncrypt, desKeyFileName, sm_timeout, limitNoOftrans, ebcdicCharset, isSSLEnabled,
                disableOnePhaseAggregation, smSocketConnectRetry, strMaxActiveTrans, appUserName, password,
                disableHostnameVerification, cgCertSubject);
    }

    public SMWrapper(String appName, String strHost, int nPort, String strMSCSName, String strMSCSType, String strMSCSAdmin,
                     String strEncrypt, String desKeyFileName, int sm_timeout, boolean limitNoOftrans,
                     String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation,
                     String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password,
                     boolean disableHostnameVerification, String cgCertSubject)
            throws GeneralException {
        downloadStarted = false;
        _sentDownload = false;
        m_objConnectSM = new ConnectSM(appName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin,
                strEncrypt, desKeyFileName, sm_timeout, limitNoOftrans, ebcdicCharset, isSSLEnabled,
                disableOnePhaseAggregation, smSocketConnectRetry, strMaxActiveTrans, appUserName, password,
                disableHostnameVerification, cgCertSubject);
    }

    /**
     * SMUser takes the group before the user, so the two arguments swap order relative to this
     * method's own parameters.
     */
    public Map<String, Object> addConnection(String strUser, String strGroup, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
        try {
            SMUser objUser = new SMUser();
            return objUser.addConnection(m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public List<String> getConnections(String strUser) throws Exception {
        try {
            SMUser objUser = new SMUser();
            return objUser.getConnections(m_objConnectSM, strUser);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public Map<String, Object> deleteConnection(String strUser, String strGroup, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
        try {
            SMUser objUser = new SMUser();
            return objUser.deleteConnection(m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public Map<String, Object> addUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app) throws Exception {
        try {
            SMUser objUser = new SMUser();
            return objUser.addUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public Map<String, Object> updateUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app, boolean isHotpathDisabled)
            throws Exception {
        try {
            SMUser objUser = new SMUser();
            return objUser.updateUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app, isHotpathDisabled);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public Map<String, Object> deleteUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app) throws Exception {
        try {
            SMUser objUser = new SMUser();
            return objUser.deleteUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public Map<String, Object> getUser(String strUser, Schema objSchema, Application app, boolean getConnection)
            throws Exception {
        try {
            SMUser objUser = new SMUser();
            String strGroupAttr = "";
            // The schema's group attribute is looked up under the key "group" and passed to
            // SMUser.getUser together with the schema.
            strGroupAttr = objSchema.getGroupAttribute("group");
            return objUser.getUser(strUser, m_objConnectSM, objSchema, app, strGroupAttr, getConnection);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public List<Map<String, Object>> getUsersUsingFilter(String strUser, Schema objSchema, Application app)
            throws Exception {
        try {
            SMUser objUser = new SMUser();
            objSchema.getAttributes();
            String strGroupAttr = "";
            // The group attribute name is found here in the same way as in getUser.
            strGroupAttr = objSchema.getGroupAttribute("group");
            return objUser.getUsersUsingFilter(strUser, m_objConnectSM, objSchema, app, strGroupAttr);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    public Map<String, Object> getEntitlementObject(String strGroup, Schema objSchema, Application app)
            throws Exception {
        try {
            SMEntitlementObject objGroup = new SMEntitlementObject();
            return objGroup.getObject(strGroup, m_objConnectSM, objSchema, app);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }

    /**
     * Each group call builds a fresh SMEntitlementObject and passes it the shared connection.
     */
    public Map<String, Object> AddGroup(String strGroup,
			Map<String, Object> addInfoKeys, String strGroupOE,
			String strParGroup, Schema objSchema, Application app)
			throws Exception {
		try {
			SMEntitlementObject objGroup = new SMEntitlementObject();
			return objGroup.AddGroup(strGroup, m_objConnectSM, addInfoKeys,
					strGroupOE, strParGroup, objSchema, app);
		} finally {
			m_objConnectSM.closeSockets();
		}
	}

	public Map<String, Object> UpdateGroup(String strGroup,
			Map<String, Object> addInfoKeys, String strGroupPR,
			Schema objSchema, Application app) throws Exception {
		try {
			SMEntitlementObject objGroup = new SMEntitlementObject();
			return objGroup.UpdateGroup(strGroup, m_objConnectSM, addInfoKeys,
					strGroupPR, objSchema, app);
		} finally {
			m_objConnectSM.closeSockets();
		}
	}

	public Map<String, Object> DeleteGroup(String strGroup,
			Map<String, Object> addInfoKeys, Schema objSchema, Application app)
			throws Exception {
		try {
			SMEntitlementObject objGroup = new SMEntitlementObject();
			return objGroup.DeleteGroup(strGroup, m_objConnectSM, addInfoKeys,
					objSchema, app);
		} finally {
			m_objConnectSM.closeSockets();
		}
	}

    // Target Permissions
   public boolean deleteTargetPermission(String target, String rights, Map<String, Object> addInfoKeys, Map<String, String> accountDetails, Application app) throws Exception {
    	try {
    		SMUtil objTargetPermission = new SMUtil();
    		// Only the target, rights and application reach SMUtil. The sockets are closed after
    		// the call whatever it returns.
    		return objTargetPermission.deleteTargetPermission(m_objConnectSM, target, rights, app);
    	}
    	finally {
    		m_objConnectSM.closeSockets();
    	}
    }

    // ACF2 Permissions
    public boolean deleteACF2Permission(String permission, String strAceUserName, String strAceType, Application app) throws Exception {
    	try {
    		SMUtil smUtil = new SMUtil();
    		return smUtil.deleteACF2Permission(m_objConnectSM,permission, strAceUserName, strAceType, app);
    	}
    	finally
    	{
    		m_objConnectSM.closeSockets();
    	}
    }

    /**
     * The first call sends the resource-and-ACE request for objectList. Every call, the first
     * included, returns the next block. If downloadResourceAndAce throws, downloadStarted stays
     * false, so the next call builds a new Download.
     */
    public List<Map<String, Object>> downloadResourceAndPermissions(String objType, int blockSize, Application app, Map<String, String> objectList) throws Exception {
       if (!downloadStarted) {
            dwnload = new Download(objType, blockSize);
            dwnload.downloadResourceAndAce(m_objConnectSM, objType, app, objectList);
            downloadStarted = true;
        }
        return downloadNextResourceAndAce(objType, app);
    }

    /**
     * The first call creates a Download for objType and blockSize and starts it. This call and
     * each later one return the next block through downloadNext.
     */
    public List<Map<String, Object>> download(String objType, int blockSize, Schema schema, Application app) throws Exception {
        if (!downloadStarted) {
            dwnload = new Download(objType, blockSize);
            schema.getAttributes();
            schema.getGroupAttribute("group");
            dwnload.download(m_objConnectSM, objType, app);
            downloadStarted = true;
        }
        return downloadNext(schema, objType, app);
    }

    public List<Map<String, Object>> downloadNext(Schema schema, String objType, Application app) throws Exception {
        List listKeywords = new ArrayList();
        // hasMore is cleared before each fetch, so a true value after the call can only come from
        // this fetch.
        dwnload.hasMore = false;
        listKeywords = dwnload.downloadNext(m_objConnectSM, schema, objType, app);
        // Only a finished download closes the sockets here. Otherwise they stay open for the next
        // block, and an unfinished transfer must be ended with downLoadEnd.
        if (dwnload.complete == 1) {
            m_objConnectSM.closeSockets();
        }
        return listKeywords;
    }

    public List<Map<String, Object>> downloadNextResourceAndAce(String objType, Application app) throws Exception {
    	List resourceList = new ArrayList();
    	dwnload.hasMore = false;
    	resourceList = dwnload.downloadNextResourceAndAce(m_objConnectSM, objType, app);
    	// This uses the same completion rule as downloadNext, and the sockets stay open between
    	// blocks.
    	if (dwnload.complete == 1)
    	{
    		m_objConnectSM.closeSockets();
    	}
    	return resourceList;
    }

    /**
     * It may be called whether or not a download ran. Without a started download it does nothing,
     * which also keeps it from touching the still-null dwnload.
     */
    public void downLoadEnd() {
        if (downloadStarted) {
            if (dwnload.complete != 1) {
                // The end message goes out at most once, and only for a download that started and
                // has not completed. An IOException is logged rather than thrown. The sockets are
                // closed either way.
                if (!_sentDownload) {
                    try {
                        dwnload.DownloadEnd(m_objConnectSM);
                        _sentDownload = true;
                    } catch (IOException e)
                    {
                        if (log.isWarnEnabled())
                            log.warn(e.getMessage(), e);
                    } finally {
                        m_objConnectSM.closeSockets();
                    }
                }
            }
        }
    }

    /**
     * Sends the agent form of the end message under the same conditions as downLoadEnd. It logs an
     * IOException at error level, leaves _sentDownload false and does not close the sockets.
     */
    public void downLoadEndAgent() {
        if (downloadStarted) {
            if (dwnload.complete != 1) {
                if (!_sentDownload) {
                    try {
                        dwnload.DownloadEndAgent(m_objConnectSM);
                    } catch (IOException e) {
                        log.error("IOException in downLoadEndAgent: " + e.getMessage(), e);
                    }
                }
            }
        }
    }


    /**
     * Runs Handshake.syncKeywords for the application over the shared connection, then closes the
     * sockets even if that throws.
     */
    public void handshake(Application app) throws Exception {
        try
        {
            Handshake hs = new Handshake();
            hs.syncKeywords(app, m_objConnectSM);
        }
        finally {
            m_objConnectSM.closeSockets();
        }
    }

    public void updateAdminPwd(String password) throws Exception {
    	try {
    		SMUser objUser = new SMUser();
    		objUser.updateAdminPwd(m_objConnectSM, password);
    	} finally {
    		m_objConnectSM.closeSockets();
    	  }
    }

    /**
     * Sends the request and reads one reply, then returns the parsed pairs plus a status entry. A
     * failure in Send propagates unchanged, and a failure while receiving or parsing becomes a
     * ConnectorException. The sockets are closed on every path.
     */
    public Map<String, String> getCGDetails() throws Exception {
    	try
    	{
    		Map response = null;
    		// Request header for the connector gateway details query
    		StringBuffer strReqGenHeader = new StringBuffer("T");
    		// Only the generated id varies between requests; every other header field is fixed
    		// text.
    		strReqGenHeader.append(SMConstants.GenerateSIID());
    		strReqGenHeader.append("000001");
    		strReqGenHeader.append("OG");
    		strReqGenHeader.append("S");
    		strReqGenHeader.append("01");
    		strReqGenHeader.append("SAILPOIN");
    		strReqGenHeader.append("T-");
    		strReqGenHeader.append("CG001");

    		// The length field counts only the header, not the "a " prefix or the field itself.
    		// For example, a 40-character header makes the call ConvertToHexString(40, 8).
    		String strReq  = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;

    		String strResponse = "";
    		m_objConnectSM.Send(strReq);
    		try
    		{
    			strResponse = m_objConnectSM.Receive();
    			// Skips strReq.length()-10 characters of the reply. With the 2-character "a "
    			// prefix and an 8-character length field, that is the header's length. A shorter
    			// reply makes substring throw, and the catch wraps that in a ConnectorException.
    			strResponse = strResponse.substring(strReq.length()-10);
    			response = parseCGResponse(strResponse);
    			// The status entry is added after parsing, so it replaces any parsed keyword of
    			// the same name. It is only added when a reply was received and parsed.
    			response.put("Connector Gateway Status", "Running");
    		}
    		catch (Exception e)
    		{
    			throw new ConnectorException(e);
    		}
    		return response;
    	}
    	finally
    	{
    		m_objConnectSM.closeSockets();
    	}
    }

    // Parses a 4-hex-digit total length followed by pairs of
    // 2-hex-digit-length-prefixed keyword and value
    public Map<String, Object> parseCGResponse(String strRes)
    {
    	Map response = new HashMap();
    	int currentIndex = 0;
    	// The total includes its own four digits, because the loop starts at index 4 and runs
    	// while the index is below the total. Example: "000E02ab04wxyz" gives a total of 14 and
    	// reads the keyword "ab" at index 6 and the value "wxyz" at index 10. It ends at index 14
    	// with {ab=wxyz}. A total of 4 or less gives an empty map.
    	int totalLength = Integer.valueOf(strRes.substring(currentIndex,currentIndex+4),16);
    	currentIndex = currentIndex + 4;

    	while (currentIndex<totalLength)
    	{
    		// Lengths are hex, so "0A" means a 10-character keyword. A non-hex pair throws
    		// NumberFormatException, and text that ends early throws
    		// StringIndexOutOfBoundsException. Neither is caught here.
    		int lenKeyword = Integer.valueOf(strRes.substring(currentIndex,currentIndex+2),16);
    		currentIndex = currentIndex+2;
    		String keyword = strRes.substring(currentIndex, currentIndex + lenKeyword);
    		currentIndex = currentIndex+lenKeyword;
    		int lenValue = Integer.valueOf(strRes.substring(currentIndex,currentIndex+2),16);
    		currentIndex = currentIndex+2;
    		String value = strRes.substring(currentIndex, currentIndex + lenValue);
    		currentIndex = currentIndex+lenValue;
    		// When a keyword repeats, the later value replaces the earlier one in the map.
    		response.put(keyword, value);
    	}
    	return response;
    }

    public Map<String, Object> updateConnection(String strUser, Map<String, Object> addInfoKeys, Application app, String group, Boolean isConnectionHotpathDisabled) throws Exception {
        try {
            SMUser objUser = new SMUser();
            // SMUser takes the user first and the connection second, and the group comes after the
            // application.
            return objUser.updateConnection(strUser, m_objConnectSM, addInfoKeys, app, group, isConnectionHotpathDisabled);
        } finally {
            m_objConnectSM.closeSockets();
        }
    }
}
