/*
 * Opens a plain or TLS socket to an SM server for each instance, frames and optionally encrypts
 * outgoing messages, and reads, decrypts and decodes the framed replies. The constructor stores
 * settings and calls Init. When transaction limiting is on, Init waits for a free slot in the
 * per-application counter held in SMConnector.activeTransMap before connecting, and closeSockets
 * gives that slot back. Send writes one frame, while Receive reads a 10-byte header with
 * GetPartialMSG, takes the body length from it, then reads and decodes the body, skipping
 * keep-alive frames. Reads run through ReadSocket on a worker thread under a millisecond timeout,
 * sharing the fields bBuffer and nBytesRead with GetPartialMSG, and Send and ReadSocket both call
 * Init again when the current socket is closed.
 */
package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Configuration;
import branobex.tools.GeneralException;
import branobex.tools.Message;

@Untraced
public class ConnectSM {

	/**
	 * Shared by all instances and also used by the static isValidIPOrLocal.
	 */
	private static Log log = LogFactory.getLog(ConnectSM.class);
	/**
	 * Used only when SSLEnabled is false; m_sslReadWriteSock is its TLS counterpart, and every
	 * socket access picks one of the two by SSLEnabled.
	 */
	private Socket m_ReadWriteSock; // socket for Read and Write Operation
	private SSLSocket m_sslReadWriteSock; // socket for Read and Write Operation
	/**
	 * Streams of whichever socket Init last opened; closeSockets closes them but leaves the
	 * references set.
	 */
	private InputStream m_ReadStream; // Read stream
	private OutputStream m_WriteStream; // Write stream
	/**
	 * Constant flags handed to activeTransCount: increment raises the application's count and
	 * decrement lowers it.
	 */
	private boolean increment = true;
	private boolean decrement = false;
	String m_strHost; // host name or ip address of sm server
	String m_strMSCSName;
	String m_strMSCSType;
	String m_strMSCSAdmin;
	String m_strAppName;
	private String m_strAppUserName;
	private String m_strAppPassword;
	private String agentVersion = null;
	long TLSCommWait;
	int m_nPort; // listener port on sm server
	boolean SSLEnabled;

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}
	boolean isError = false;
	String m_strEncrypt;
	String m_strDesKeyFile; // stores the config key file name
	boolean socketClosed = false;
	/**
	 * Timeout in milliseconds, computed by the constructor from a value in minutes; it bounds each
	 * socket read made for Receive.
	 */
	long sm_timeout;

	/**
	 * When true, Init waits for the application's active-transaction count to drop below the
	 * maximum, and closeSockets lowers the count again.
	 */
	private boolean limitNoOftrans = false;

	/**
	 * Charset name used for EBCDIC conversion; Send replaces it with ISO-8859-1 on the first CG
	 * message, and that value then stays in use for every later conversion on this instance.
	 */
	String m_ebcdicCharset; // stores the EBCDIC character set
	private boolean disableHostnameVerification = false;
	
	public boolean isDisableHostnameVerification() {
		return disableHostnameVerification;
	}

	public void setDisableHostnameVerification(boolean disableHostnameVerification) {
		this.disableHostnameVerification = disableHostnameVerification;
	}

	public String getCertValidationLog() {
		return certValidationLog;
	}

	public void setCertValidationLog(String certValidationLog) {
		this.certValidationLog = certValidationLog;
	}
    /**
     * Text filled by validateSubject describing the last certificate subject check, readable after
     * a TLS connect.
     */
    private String certValidationLog;

	public String getCGCertSubject() {
		return cgCertSubject;
	}

	public void setCGCertSubject(String cGCertSubject) {
		this.cgCertSubject = cGCertSubject;
	}
    /**
     * Expected CN of a certificate in the server chain; when null or empty, validateSubject
     * compares with the resolved host name instead.
     */
    private String cgCertSubject;

	public String getM_strAppPassword() {
		return m_strAppPassword;
	}

	public void setM_strAppPassword(String m_strAppPassword) {
		this.m_strAppPassword = m_strAppPassword;
	}

	public String getM_strAppUserName() {
		return m_strAppUserName;
	}

	public void setM_strAppUserName(String m_strAppUserName) {
		this.m_strAppUserName = m_strAppUserName;
	}

	StringBuffer m_strSocketBuffer;
	byte[] m_byteSocketBuffer;
	/**
	 * Retry and limit settings kept as strings; when null or empty, Init fills them from the
	 * system configuration keys smSocketConnectRetry and smMaxActiveTransactions.
	 */
	private String smSocketConnectRetry;
	private String strMaxActiveTrans;

	public String getEbcdicCharset() {
		return m_ebcdicCharset;
	}

	/**
	 * @throws GeneralException
	 *      - on any exception
	 */
	public ConnectSM(String appName, String strHost, int nPort,
			String strMSCSName, String strMSCSType, String strMSCSAdmin,
			String strEncrypt, String desKeyFileName, long nTimeout,
			boolean limitNoOftrans, String ebcdicCharset, boolean isSSLEnabled, 
			boolean disableOnePhaseAggregation, String smSocketConnectRetry,
			String strMaxActiveTrans, String appUserName, String appPassword, boolean disableHostnameVerification, String cgCertSubject) 
					throws GeneralException {
		m_strAppName = appName;
		m_strHost = strHost;
		m_nPort = nPort;
		m_strMSCSAdmin = strMSCSAdmin;
		m_strMSCSName = strMSCSName;
		m_strMSCSType = strMSCSType;
		m_strEncrypt = strEncrypt;
		m_strDesKeyFile = desKeyFileName;
		m_strAppUserName = appUserName;
		m_strAppPassword = appPassword;
		// Minutes to milliseconds: a timeout of 5 gives 5 * 60 * 1000 = 300000.
		sm_timeout = (nTimeout) * 60 * 1000;
		this.limitNoOftrans = limitNoOftrans;
		// Only the canonical name of the Charset returned by SMCommon.getCharacterSet is kept.
		m_ebcdicCharset = SMCommon.getCharacterSet(ebcdicCharset).name();
		this.SSLEnabled = isSSLEnabled;
		this.disableOnePhaseAggregation = disableOnePhaseAggregation;
		this.smSocketConnectRetry = smSocketConnectRetry;
		this.strMaxActiveTrans = strMaxActiveTrans;
		this.disableHostnameVerification = disableHostnameVerification;
		this.cgCertSubject = cgCertSubject;
		// Connects at once, so a constructed instance holds an open socket or the constructor has
		// thrown GeneralException.
		Init();
	}

	boolean disableOnePhaseAggregation = false;

	/**
	 * This method would check the host validity and initialize sockets
	 * 
	 * @throws GeneralException
	 *      - on any exception
	 */
	private synchronized void Init() throws GeneralException {
		// Synchronized on the instance, so a re-Init started from Send and one started from the
		// read worker thread in ReadSocket cannot open sockets at the same time.
		long ThreadId = 0;
		int countNoOfRetries = 0;
		// Retries default to 10; a parsed value of zero or below falls back to 10, and a
		// non-numeric string throws NumberFormatException, which the last catch wraps in
		// GeneralException.
		int sm_socketConnectRetry = 10;
		ThreadId = Thread.currentThread().getId();
		try {
			boolean retryConnection = false;
			if(Util.isNullOrEmpty(smSocketConnectRetry)){
				smSocketConnectRetry = (String) Configuration.getSystemConfig().get("smSocketConnectRetry");
			}
			if (Util.isNullOrEmpty(strMaxActiveTrans)) {
				strMaxActiveTrans = (String) Configuration.getSystemConfig().get("smMaxActiveTransactions");
			} 
			// The transaction limit follows the same rules: default 10, and zero or below becomes
			// 10.
			int maxActiveTrans = 10;
			int noOfActiveTrans = 0;
			if (Util.isNotNullOrEmpty(strMaxActiveTrans)) {
				maxActiveTrans = Integer.parseInt(strMaxActiveTrans);
			}
			if(maxActiveTrans <= 0){
				maxActiveTrans = 10;
			}
			if(Util.isNotNullOrEmpty(smSocketConnectRetry)){
				sm_socketConnectRetry = Integer.parseInt(smSocketConnectRetry);
			}
			if(sm_socketConnectRetry <= 0){
				sm_socketConnectRetry = 10;
			}
			// Each pass either waits one second because the application already has maxActiveTrans
			// active transactions, or claims a slot and connects. With the default of 10 retries
			// the loop can sleep 11 times, about 11 seconds, since countNoOfRetries must reach 11
			// before the condition fails.
			do {
				retryConnection = false;
				if(limitNoOftrans){
					noOfActiveTrans = getActiveTransCount();
				}
				if(limitNoOftrans && (noOfActiveTrans >= maxActiveTrans)){
					if(log.isDebugEnabled()){
						log.debug("ThreadId: "+ThreadId+" noOfActiveTrans/maxActiveTrans for application ["+ m_strAppName + "]: "+noOfActiveTrans+"/"+maxActiveTrans+" countNoOfRetries/sm_socketConnectRetry: "+countNoOfRetries+"/"+sm_socketConnectRetry+" Retry after 1 sec.");
					}
					retryConnection=true;
					Thread.sleep(1000);
					//Update countNoOfRetries for logging purpose
					countNoOfRetries++;
				}else{
					if(limitNoOftrans){
						//Update noOfActiveTrans for logging purpose
						activeTransCount(increment);
					}
					if (SSLEnabled) {
						if (log.isTraceEnabled()) {
							// Turns on JSSE debug output for the whole JVM, not just this socket,
							// and the property stays set afterwards.
							System.setProperty("javax.net.debug", "all");
						}
						SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
								.getDefault();

						String hostname = m_strHost;
						// For an IPv4 literal or localhost, the reverse-resolved canonical name
						// replaces the address both for the connection and for the certificate
						// check, so the CN is compared with a name.
						if(isValidIPOrLocal(m_strHost))
						{
							hostname = getHostName(m_strHost);
							log.debug(new StringBuilder("Resolved the configured Host ").append(m_strHost).append(" to : ").append(hostname).toString());
						}
						
						m_sslReadWriteSock = (SSLSocket) sslSocketFactory.createSocket(hostname, m_nPort);
						m_sslReadWriteSock.setUseClientMode(true);
						
						// validateSubject reads the peer certificates, which makes the TLS
						// handshake run here; a mismatch throws only when hostname verification is
						// not disabled, and the IOException becomes GeneralException below.
						if(!validateSubject(hostname) && !disableHostnameVerification)
						{
							throw new IOException("Could not find valid certificate in certificate chain.");
						}
						m_ReadStream = m_sslReadWriteSock.getInputStream();
						m_WriteStream = m_sslReadWriteSock.getOutputStream();
					} else {
						// Plain TCP connect to the host exactly as configured, with no name
						// resolution step and no certificate check.
						m_ReadWriteSock = new Socket(m_strHost, m_nPort);
						m_ReadStream = m_ReadWriteSock.getInputStream();
						m_WriteStream = m_ReadWriteSock.getOutputStream();
					}
					if(log.isTraceEnabled()){
						String readWriteSocketAddress = null;
						if (SSLEnabled) {
							readWriteSocketAddress = m_sslReadWriteSock.getLocalSocketAddress().toString();
						}else{
							readWriteSocketAddress = m_ReadWriteSock.getLocalSocketAddress().toString();
						}
						log.trace("ThreadId: "+ThreadId+" SocketAddress: "+readWriteSocketAddress);
					}
				}
			} while (retryConnection && countNoOfRetries <= sm_socketConnectRetry);
			// Reached after the wait loop gave up. If no socket is open, the count is first
			// incremented because the InterruptedException thrown here is caught below and
			// closeSockets decrements it, leaving the count where it was before this call.
			if(countNoOfRetries > sm_socketConnectRetry){
				if (SSLEnabled) {
					if(m_sslReadWriteSock == null || m_sslReadWriteSock.isClosed()){
						noOfActiveTrans = activeTransCount(increment);
						String errString = " Connector is busy hence, another transaction can not be initiated ";
						if(log.isErrorEnabled()){
							log.error("ThreadId: "+ThreadId+errString + "noOfActiveTrans/maxActiveTrans for application ["+ m_strAppName + "]: "+noOfActiveTrans+"/"+maxActiveTrans);
						}
						throw new InterruptedException(errString+" for application ["+ m_strAppName + "] ");
					}
				} else {
					if(m_ReadWriteSock == null || m_ReadWriteSock.isClosed()){
						noOfActiveTrans = activeTransCount(increment);
						String errString = " Connector is busy hence, another transaction can not be initiated ";
						if(log.isErrorEnabled()){
							log.error("ThreadId: "+ThreadId+errString + "noOfActiveTrans/maxActiveTrans for application ["+ m_strAppName + "]: "+noOfActiveTrans+"/"+maxActiveTrans);
						}
						throw new InterruptedException(errString+" for application ["+ m_strAppName + "] ");
					}
				}
			}
		} catch (UnknownHostException ex) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" UnknownHostException in Init: " + ex.getMessage(), ex);
				if (ex.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception - " + ex.getCause());
				}
			}
			// Every failure path closes whatever was opened and releases the transaction slot
			// before rethrowing as GeneralException; an unknown host gets a fixed message instead
			// of the cause.
			closeSockets();
			throw new GeneralException("Connection error:- Please check the host name and port configured");
		} catch (ConnectException ex) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" ConnectException in Init: " +  ex.getMessage(), ex);
				if (ex.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception - " + ex.getCause());
				}
			}
			closeSockets();
			throw new GeneralException(ex);
		} catch (SSLPeerUnverifiedException ex) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" SSLPeerUnverifiedException in Init: " +  ex.getMessage(), ex);
				if (ex.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception - " + ex.getCause());
				}
			}
			closeSockets();
			throw new GeneralException(ex);
		} catch (IOException ex) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" IOException in Init: " +  ex.getMessage(), ex);
				if (ex.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception - " + ex.getCause());
				}
			}
			closeSockets();
			throw new GeneralException(ex);
		} catch (InterruptedException ex){
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" SocketException in Init: "+ ex.getMessage(), ex);
				if (ex.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception - " + ex.getCause());
				}
			}
			closeSockets();
			throw new GeneralException(ex);
		} catch (Exception ex) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" SocketException in Init: " + ex.getMessage(), ex);
				if (ex.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception - " + ex.getCause());
				}
			}
			closeSockets();
			throw new GeneralException(ex);
		}

	}
	
    private String getHostName (String host) throws UnknownHostException{
		String fqdn = "";
		if(host.trim().equalsIgnoreCase("localhost") || host.trim().equalsIgnoreCase("127.0.0.1"))
		{
			fqdn = InetAddress.getLocalHost().getCanonicalHostName();
		} else {
			fqdn = InetAddress.getByName(host).getCanonicalHostName();
		}
		return fqdn;
	}
    
    public static boolean isValidIPOrLocal(String host) {
        try {
            if (host == null || host.trim().isEmpty())
                return false;
            host = host.trim();
            if(host.equalsIgnoreCase("localhost"))
            {
            	log.debug("Configured localhost as host.");
            	return true;
            }
            if (host.endsWith("."))
                return false;

            String[] parts = host.split("\\.");
            if (parts.length != 4)
                return false;

            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255)
                    return false;
            }
            return true;
        } catch(NumberFormatException e) {
            return false; 
        } 
    }
 
	/**
	 * This method closes sockets before error
	 */
	public void closeSockets() {
		long ThreadId = Thread.currentThread().getId();
		try {
			// The TLS socket is closed at most once per instance because socketClosed is only ever
			// set, never cleared, in this class; the plain socket is closed on every call.
			if (SSLEnabled) {
				if (!socketClosed) {
					if (m_sslReadWriteSock != null) {
						m_sslReadWriteSock.close();
					}
					socketClosed = true;
				}
			} else {
				if (m_ReadWriteSock != null) {
					m_ReadWriteSock.close();
				}
			}
			if (m_ReadStream != null) {
				m_ReadStream.close();
			}
			if (m_WriteStream != null) {
				m_WriteStream.close();
			}
			// Each call lowers the application's count by one, so a second closeSockets on the
			// same instance lowers it again; activeTransCount keeps the count from going below
			// zero.
			if(limitNoOftrans){
				activeTransCount(decrement);
				if(log.isDebugEnabled()){
					log.debug("ThreadId: "+ThreadId+" (Close) - Number of active transactions for application [" + m_strAppName +"] - "+getActiveTransCount());
				}
			}
		} catch (IOException e) {
			// An IOException while closing is logged and swallowed, so catch blocks can still
			// rethrow their own error; a failure on the socket close skips closing the streams and
			// releasing the slot.
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" IOException in closeSockets ( "+ThreadId+"): " + e.getMessage(), e);
				if (e.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" The root cause in exception ( "+ThreadId+"): " + e.getCause());
				}
			}
		}
	}
	
	/**
	 * Reads the count for this application name without locking; a missing map, an empty map or a
	 * missing entry all count as zero.
	 */
	public int getActiveTransCount(){
		int numOfActiveTrans = 0;
		if(SMConnector.activeTransMap != null && !SMConnector.activeTransMap.isEmpty() && SMConnector.activeTransMap.containsKey(m_strAppName)){
			numOfActiveTrans = SMConnector.activeTransMap.get(m_strAppName);
		}
		return numOfActiveTrans;
	}
	
	public int activeTransCount(boolean operation){
		long ThreadId = Thread.currentThread().getId();
		int numOfActiveTrans = 0;
		// Locks the class object, shared by every instance, so the read, change and write of the
		// map entry happen together among callers of this method.
		synchronized (ConnectSM.class) {
		if(SMConnector.activeTransMap != null && !SMConnector.activeTransMap.isEmpty() && SMConnector.activeTransMap.containsKey(m_strAppName)){
			numOfActiveTrans = SMConnector.activeTransMap.get(m_strAppName);
		}
		// operation is compared with the increment field, so true counts up and false counts down.
		// Example: a count of 0 decremented stores -1, which the check below resets to 0, and 0 is
		// returned.
		if(increment == operation){
			SMConnector.activeTransMap.put(m_strAppName, ++numOfActiveTrans);
		}else{
			SMConnector.activeTransMap.put(m_strAppName, --numOfActiveTrans);
		}
		if(numOfActiveTrans < 0){
			log.info("ThreadId: "+ThreadId+" Setting number of transaction count to zero.");
			numOfActiveTrans = 0;
			SMConnector.activeTransMap.put(m_strAppName, numOfActiveTrans);
		}
		}
		return numOfActiveTrans;
	}

	/**
	 * This method return the host name or IP of sm server
	 * 
	 * @return m_strHost String -host name
	 */
	public String GetHostName() {
		return m_strHost;
	}

	/**
	 * This method returns the Encryption Type T or E
	 * 
	 * @return m_strEncrypt String - T or E
	 */
	public String GetEncryptionType() {
		// A null or empty type is replaced with "-" and stored, so later calls also return "-".
		if (Util.isNullOrEmpty(m_strEncrypt)) {
			m_strEncrypt = "-";
		}
		return m_strEncrypt;
	}

	/**
	 * This method returns the key file name
	 * 
	 * @return m_strDesKeyFile String - Key File Name
	 */
	public String GetDesKeyFileName() {
		return m_strDesKeyFile;
	}

	/**
	 * This method return the time out in milliseconds
	 * 
	 * @return sm_timeout Long - Time out
	 */
	long getSMTimeOut() {
		return sm_timeout;
	}

	/**
	 * This method return the MSCS Name
	 * 
	 * @return m_strMSCSName String - MSCS Name
	 */
	public String GetMSCSName() {
		return m_strMSCSName;
	}

	/**
	 * This method return the MSCS Type
	 * 
	 * @return m_strMSCSType String - MSCS Type
	 */
	public String GetMSCSType() {
		return m_strMSCSType;
	}

	/**
	 * This method return the MSCS Admin
	 * 
	 * @return m_strMSCSAdmin String - MSCS Admin
	 */
	public String GetMSCSAdmin() {
		return m_strMSCSAdmin;
	}

	/**
	 * This method return the listener port on SM server.
	 */
	public int GetSMPort() {
		return m_nPort;
	}

	/**
	 * This function encrypts the data according to the encryption type,
	 * using the key stored for the SIID.
	 * 
	 * @param dataToEncrypt byte[] - data to be encrypted
	 * @param encType int - Encryption Algorithm
	 * @return byte[] - Encrypted data, or null on failure
	 */
	public byte[] Encrypt(String deskeyFileName, String SIID,
			byte[] dataToEncrypt, int encType, boolean isLastMessage, String encoding) throws FileNotFoundException {
		ENC_KEYS_rec_typ keyList = null;
		byte[] encryptedData = null;
		long ThreadId = Thread.currentThread().getId();
		// A new SMEncrypt is built for each call; the key list is looked up by key file name and
		// the key by SIID, and any missing piece is logged and yields null without throwing.
		SMEncrypt encObj = new SMEncrypt(deskeyFileName);

		keyList = encObj.getDesKeyListFromMap(deskeyFileName);
		if (keyList != null) {
			ENC_SYNC_DTLS_rec_typ key = null;
			key = encObj.getKeyFromMap(SIID, keyList, encoding);
			if (key != null) {
				if (log.isTraceEnabled()) {
					log.trace("ThreadId: "+ThreadId+" SIID used in Encryption is " + SIID);
					log.trace("ThreadId: "+ThreadId+" Key used in Encryption is " + key);
				}

				// The int code comes from Send, 2 for T and 0 for E, and is mapped to an algorithm
				// by EncConstants.ENC_ENCR_ALGRTM.
				encryptedData = encObj.EncryptString(dataToEncrypt, key,
						EncConstants.ENC_ENCR_ALGRTM.encTypeFromInt(encType));

				if (encryptedData == null) {
					if (log.isErrorEnabled()) {
						log.error("ThreadId: "+ThreadId+" Encryption failed:- Encryption method returned null." + "Key used " + key);
					}
				}
			} else {
				if (log.isErrorEnabled()) {
					log.error("ThreadId: "+ThreadId+" Encryption failed :- Did not get valid key for SIID " + SIID);
				}
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" Unable to encrypt :- Error while retrieving desKeyList."	+ "Key file name is " + deskeyFileName);
			}
		}

		return encryptedData;
	}

	/**
	 * This function decrypts the data according to the encryption type,
	 * using the key stored for the SIID. Empty input yields a single zero byte.
	 * 
	 * @param dataToDecrypt byte[] - data to be decrypted
	 * @param encType int - Encryption Algorithm
	 * @return byte[] - Decrypted data, or null on failure
	 */
	public byte[] Decrypt(String desKeyFileName, String SIID,
			byte[] dataToDecrypt, int encType, String encoding) throws FileNotFoundException, SMException {

		long ThreadId = Thread.currentThread().getId();
		SMEncrypt encObj = new SMEncrypt(desKeyFileName);
		ENC_KEYS_rec_typ keyList = null;
		byte[] decryptedData = null;

		keyList = encObj.getDesKeyListFromMap(desKeyFileName);
		if (keyList != null) {
			ENC_SYNC_DTLS_rec_typ key = null;
			key = encObj.getKeyFromMap(SIID, keyList, encoding);
			if (key != null) {
				// if there is no data do not call decrypt().
				if (dataToDecrypt.length >= 1) {
					decryptedData = encObj.DecryptString(dataToDecrypt, key,
							EncConstants.ENC_ENCR_ALGRTM.encTypeFromInt(encType));

					if (decryptedData == null) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: "+ThreadId+" Decryption failed:- Native method returned null."
									+ "Key used " + key);
						}
					}
					else if (decryptedData.length == 0) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: "+ThreadId+" Decryption failed:- Could not decrypt data. \n"
									+ "Could be that data is corrupted or invalid key was used." + "Key used "
									+ key);
						}
					}
				} else {
					decryptedData = new byte[1];
					decryptedData[0] = 0;
				}

			} else {
				if (log.isErrorEnabled()) {
					log.error("ThreadId: "+ThreadId+" Decryption failed: Did not get valid key for SIID " + SIID);
				}
			}
		} else {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" Unable to decrypt: Error while retrieving desKeyList."
						+ "Key file name is " + desKeyFileName);
			}
		}

		return decryptedData;
	}

	/*
	 * This function converts a string from ASCII to EBCDIC format
	 */
	private byte[] ASCIIToEBCDIC(String strMsg) throws UnsupportedEncodingException {
		try {
			// The whole message is encoded in the EBCDIC charset, then its first 10 bytes are
			// overwritten with the default-charset bytes, so the channel character, space and hex
			// length stay in plain text. A message shorter than 10 bytes throws
			// ArrayIndexOutOfBoundsException.
			byte[] bEncoded = strMsg.getBytes(m_ebcdicCharset);
			for (int i = 0; i < 10; i++) {
				bEncoded[i] = strMsg.getBytes()[i];
			}
			return bEncoded;
		}catch (UnsupportedEncodingException e) {
			log.warn(e.getMessage(), e);
			throw e;
		}
	}

	/*
	 * This function converts a string from EBCDIC to ASCII format
	 */
	private String EBCDICToASCII(String strBuffer) throws UnsupportedEncodingException {
		long ThreadId = Thread.currentThread().getId();
		// A buffer starting with "a 000", the channel character, a space and leading zeros of a
		// hex length as Send writes them, is returned unchanged.
		if (strBuffer.length() > 5) {
			if (strBuffer.charAt(0) == 'a' && strBuffer.charAt(1) == ' ' && strBuffer.charAt(2) == '0'
					&& strBuffer.charAt(3) == '0' && strBuffer.charAt(4) == '0')
				return strBuffer;  // this buffer is already in ASCII
		}
		String strOut = "";
		try {
			// Encodes and decodes with the same charset, so characters the charset cannot map come
			// back replaced and the rest are unchanged; character code 26 is then turned into 'a'.
			strOut = new String(strBuffer.getBytes(m_ebcdicCharset),m_ebcdicCharset);
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" "+ e.getMessage(), e);
			}
			throw e;
		}
		strOut = strOut.replace((char) 26, 'a');
		return strOut;
	}

	/**
	 * Send message. If an error occurs during encryption, return silently;
	 * 
	 * @throws IOException
	 * 		- on exception
	 */
	public void Send(String strMsg) throws IOException {
	    try {
			// Offsets in the outgoing text: the SIID is characters 11 to 19, the encryption letter
			// is at 40 and the message type is at 41 and 42, with the body starting at 43. In a
			// received body the same fields sit 10 positions earlier, because its 10-byte header
			// is read separately.
			String SIID = strMsg.substring(11, 20);
			String MsgType = strMsg.substring(41, 43);
			String encAlg = strMsg.substring(40, 41);
			long ThreadId = Thread.currentThread().getId();
			if(log.isDebugEnabled()){
				printLog(strMsg, true, ThreadId);
			}
			byte[] msgInBytes = null;
			// CG messages are sent as ISO-8859-1 and also switch m_ebcdicCharset, so every later
			// conversion on this instance uses ISO-8859-1.
			if(MsgType.equals("CG")){
			    m_ebcdicCharset = "ISO-8859-1";
			    msgInBytes = strMsg.getBytes(m_ebcdicCharset);
			} else {
			    msgInBytes = ASCIIToEBCDIC(strMsg);
			}
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: "+ThreadId+" Sending request for [ " + SIID + " ]from " + (SSLEnabled ? m_sslReadWriteSock.getLocalPort() : m_ReadWriteSock.getLocalPort()) + " to " + (SSLEnabled ? m_sslReadWriteSock.getPort() : m_ReadWriteSock.getPort()));
				log.trace("ThreadId: "+ThreadId+" Expecting response for [ " + SIID + " ] at " + (SSLEnabled ? m_sslReadWriteSock.getLocalPort() : m_ReadWriteSock.getLocalPort()) + " on socket address " + (SSLEnabled ? m_sslReadWriteSock.getLocalSocketAddress() : m_ReadWriteSock.getLocalSocketAddress()));
			}
			// Maps the letter to an algorithm code for Encrypt: T gives 2, E gives 0 and "-" skips
			// encryption. Any other letter logs and returns without writing anything.
			int encType = -1;
			if (!encAlg.equals("-")) {
				if (encAlg.equals("T"))
					encType = 2;
				else if (encAlg.equals("E"))
					encType = 0;
				else {
					encType = -1;
					if (log.isErrorEnabled()) {
						log.error("ThreadId: "+ThreadId+" Unable to send request: Unsupported encryption algorithm ("
								+ " Encryption algorithm passed is " + encAlg + ")");
					}
					return;
				}
				// Everything after the 43-byte prefix is encrypted; the prefix itself is sent in
				// clear.
				int lenToEncrypt = msgInBytes.length - 43;
				byte[] toEncrypt = new byte[lenToEncrypt];
				System.arraycopy(msgInBytes, 43, toEncrypt, 0,lenToEncrypt);
				int len = toEncrypt.length;
				if (log.isTraceEnabled()) {
					log.trace("ThreadId: "+ThreadId+" Length of message to encrypt is " + len);
				}
				byte[] encMsgInBytes = null;
				if (len >= 1) {
					String desKeyFileName = GetDesKeyFileName();
					encMsgInBytes = Encrypt(desKeyFileName, SIID, toEncrypt, encType, true,	m_ebcdicCharset);
					if (encMsgInBytes == null || encMsgInBytes.length == 0) {
						if (log.isErrorEnabled()) {
							StringBuilder sb = new StringBuilder("Unable to send request: Error while encrypting data ");
							sb.append("(Key file = " + desKeyFileName);
							sb.append(",key = " + desKeyFileName);
							sb.append(",SIID passed = " + SIID);
							sb.append(",lenght of data to encrypt = "
									+ lenToEncrypt + ")");
							log.error("ThreadId: "+ThreadId+" "+ sb.toString());
						}
						return;
					}
				} else {
					// no data to encrypt
					if (MsgType.equalsIgnoreCase("FF")) {
						if (log.isTraceEnabled()) {
							log.trace("ThreadId: "+ThreadId+" Releasing key for SIID " + SIID);
						}
						SMEncrypt encOjb = new SMEncrypt();
						if (encOjb.removeKeyFromMap(SIID) == false) {
							if (log.isErrorEnabled()) {
								log.error("ThreadId: "+ThreadId+" Failed to release key for SIID " + SIID);
							}
						}
					}
				}
				int encMsgLen = 0;
				if (encMsgInBytes != null)
					encMsgLen = encMsgInBytes.length;
				// Frame layout: 'a' and a space, an 8-character hex length, bytes 10 to 42 of the
				// original message, then the ciphertext. The length counts the 33 copied bytes
				// plus the ciphertext, so 16 encrypted bytes give 49, formatted by
				// SMConstants.ConvertToHexString; Receive reads the same 10-byte header and then
				// that many bytes.
				byte[] finalEncMsg = new byte[43 + encMsgLen];
				finalEncMsg[0] = 'a';
				finalEncMsg[1] = ' ';
				byte[] totalMsgLength = SMConstants.ConvertToHexString(
						(33 + encMsgLen), 8).getBytes();
				System.arraycopy(totalMsgLength, 0, finalEncMsg,
						2, totalMsgLength.length);
				System.arraycopy(msgInBytes, 10, finalEncMsg,
						10, 33);
				if(encMsgInBytes != null)
					System.arraycopy(encMsgInBytes, 0, finalEncMsg,	43, encMsgLen);
				//If senting messag on closed socket, again init socket 
				if (SSLEnabled ? m_sslReadWriteSock.isClosed() : m_ReadWriteSock.isClosed()) {
					try {
						Init();
					} catch (GeneralException e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: "+ThreadId+" Exception in init before send: " + e.getMessage(), e);
						}
						throw new IOException(e.getMessage());
					}
				}
				m_WriteStream.write(finalEncMsg, 0, finalEncMsg.length);
			} else {
				//If senting messag on closed socket, again init socket 
				if (SSLEnabled ? m_sslReadWriteSock.isClosed() : m_ReadWriteSock.isClosed()) {
					try {
						// Initialise socket for communication
						Init();
					} catch (GeneralException e) {
						if (log.isErrorEnabled()) {
							log.error("ThreadId: "+ThreadId+" Exception in init before send: " + e.getMessage(), e);
						}
						throw new IOException(e.getMessage());
					}
				}
				try {
				    // A failed unencrypted write becomes a connection-broken IOException with the
				    // message text from Message; the outer catch logs and rethrows it.
				    m_WriteStream.write(msgInBytes, 0, msgInBytes.length);
				} catch (IOException e) {
				    Message msg = new Message(Message.Type.Error, "pe2_err_connection_broken");
				    throw new IOException(msg.getMessage());
				}
			}
		} catch (IOException ex) {
			// Every IOException, including Init failures wrapped above, is logged once here and
			// rethrown unchanged.
			if (log.isErrorEnabled()) {
				long ThreadId = Thread.currentThread().getId();
				log.error("ThreadId: "+ThreadId+" IOException in Send: " + ex.getMessage(), ex);
			}
			throw ex;
		}
	}
	
	/*
	 * This function returns error from receive function
	 */
	private String CheckIfError(String strMSG) {
		String error = "";
		long ThreadId = 0;
		if(log.isDebugEnabled()){
			ThreadId = Thread.currentThread().getId();
		}
		if (log.isTraceEnabled()) {
			log.trace("ThreadId: "+ThreadId+" Header received: " + strMSG.substring(0, 33));
		}
		// Position 31 of a received body holds the message type, and a type starting with E marks
		// an error. For EE the first 69 characters are cut off, otherwise the first 45, and the
		// remainder is the error text.
		if (strMSG.substring(31, 32).equalsIgnoreCase("E")) {
			if (strMSG.substring(31, 33).equalsIgnoreCase("EE")) {
				StringBuffer errorMSG = new StringBuffer(strMSG);
				errorMSG.delete(0, 69);
				error = new String(errorMSG);
				if (log.isErrorEnabled()) {
					log.error("ThreadId: "+ThreadId+" error: " + error);
				}
			} else {
				StringBuffer errorMSG = new StringBuffer(strMSG);
				errorMSG.delete(0, 45);
				error = new String(errorMSG);
				if (log.isErrorEnabled()) {
					log.error("ThreadId: "+ThreadId+" error: " + error);
				}
			}
		}
		return error;
	}

	/**
	 * This is SM Receive function. It first gets the header and calls for the
	 * partial receive to get the rest of the message. It assumes that header
	 * came in EBCDIC. After getting the header it extracts the total length of
	 * the message.
	 * 
	 * @return String String - Contains the response
	 */
	public String Receive() throws Exception {
		String strMessage = "";
		String strMSG = "";
		// Local copy of the timeout, which shrinks across keep-alive frames when limiting is on.
		long timeout = sm_timeout;
		long startTimeinMillis = System.currentTimeMillis();
		long ThreadId = Thread.currentThread().getId();

		try {
			boolean isMsgKeepAlive = false;
			do {
				// The header is 10 bytes: channel character, space and 8 hex digits giving the
				// body length.
				String strHeader = GetPartialMSG(10, true, timeout);
				String strTempHeader = null;
				strTempHeader = EBCDICToASCII(strHeader);
				if (log.isTraceEnabled()) {
					log.trace("ThreadId: "+ThreadId+"Header read - " + strHeader);
				}
				StringBuffer strTempHeaderBuffer = new StringBuffer(strTempHeader);
				strTempHeaderBuffer.delete(0, 2); // Remove channel no and space
				String strMsgLen = strTempHeaderBuffer.substring(0, 8).toString();
				// Example: header "a 0000002C" leaves "0000002C" after the first two characters
				// are removed, giving 44 body bytes. A non-hex length throws
				// NumberFormatException, which the first catch logs and rethrows.
				int nMsgDataLen = Integer.valueOf(strMsgLen, 16); // Message length is in hex
				if (nMsgDataLen < 0) {
					throw new NumberFormatException("Invalid message length in header: " + strMsgLen);
				}
				strMessage = GetPartialMSG(nMsgDataLen, false, timeout);
				// CG replies skip EBCDIC conversion, matching Send, which writes CG messages in
				// ISO-8859-1.
				if(strMessage.length() > 33 && strMessage.substring(31, 33).equals("CG"))
				{
					strMSG = strMessage;
				} else {
					strMSG = EBCDICToASCII(strMessage);
				}
				if(log.isDebugEnabled()){
					printLog(strMSG, false, ThreadId);
				}

				isMsgKeepAlive = false;
				// A keep-alive is recognised by the marker text, or by a 44-byte body with L at
				// position 29 and R at 31; it is discarded and the loop reads the next frame.
				if (strMSG.contains("KEEPALIVE_MESSAGE")) {
					isMsgKeepAlive = true;
				}
				else if (strTempHeader.startsWith("a 0000002C") && strMSG.charAt(29)=='L' && strMSG.charAt(31) == 'R') {
					isMsgKeepAlive = true;	
				}

				if (isMsgKeepAlive) {
					log.debug("Ignoring Keep Alive message.");
					// With limiting on, the time spent on keep-alives is taken off the read
					// timeout; for example 300000 ms minus 1200 ms spent leaves 298800 ms for the
					// next read. At 0, ReadSocket no longer waits at all, and without limiting
					// every frame gets the full timeout.
					if(limitNoOftrans){
						// Calculate time spent in reading Keep Alive message
						long diff = System.currentTimeMillis() - startTimeinMillis;
						timeout = timeout - diff;
						if(timeout < 0){
							timeout = 0;
						}
						// Reset start time
						startTimeinMillis = System.currentTimeMillis();
					}
				}
			} while (isMsgKeepAlive);

			// The identity test works because CheckIfError returns the same "" literal when
			// nothing is wrong. An L at position 29 gives SMException carrying the whole message;
			// other errors give a plain Exception with the text after the cut.
			if (this.CheckIfError(strMSG) != "") {
				if(strMSG.charAt(29)=='L'){					
					throw new SMException(strMSG);
				}
				throw new Exception(this.CheckIfError(strMSG));
			}

			return strMSG;

		} catch (NumberFormatException e) {
			if (log.isErrorEnabled()) {
				if (e.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" Cause of error : " + e.getCause());
				}
				log.error("ThreadId: "+ThreadId+" NumberFormatException in receive: " + e.getMessage(), e);
			}
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				if (e.getCause() != null) {
					log.error("ThreadId: "+ThreadId+" Cause of error : " + e.getCause());
				}
				log.error("ThreadId: "+ThreadId+" Exception in receive: " + e.getMessage(), e);
			}
			throw e;
		}

	}

	/**
	 * Two uppercase hex digits per byte, zero-padded, so {0x0A, 0xFF} gives "0AFF"; null gives an
	 * empty string.
	 */
	public static String byteArrayToHexString(byte[] b) {
		// if no data return empty string
		if (b == null) {
			return ("");
		}
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int v = b[i] & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Decrypts a received body: the first 33 bytes stay as header text, and the rest is decrypted
	 * with the key of the SIID at bytes 1 to 9, using the algorithm letter at byte 30. An unknown
	 * letter returns "". A body of 33 bytes or fewer comes back decoded without decryption, and a
	 * failed decryption returns only the 33-byte header.
	 */
	private String GetDecryptedMsg(byte[] msgInBytes) throws FileNotFoundException, SMException
							{
		String EncType = null;
		String SIID = null;
		long ThreadId = Thread.currentThread().getId();
		try {
			EncType = EBCDICToASCII(new String(msgInBytes, 30, 1, m_ebcdicCharset));
			SIID = EBCDICToASCII(new String(msgInBytes, 1, 9, m_ebcdicCharset));
		} catch (UnsupportedEncodingException e) {
			log.warn("ThreadId: "+ThreadId+" "+ e.getMessage(), e);
		}
		int encType;
		if (EncType.equalsIgnoreCase("T"))
			encType = 2;
		else if (EncType.equalsIgnoreCase("E"))
			encType = 0;
		else {
			encType = -1;
		}
		if (encType == -1) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" Unsupported encryption algorithm");
			}
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: "+ThreadId+" Encryption Type is " + encType);
			}
			return "";
		}
		// Only the header is present, there is no data to decrypt
		if (msgInBytes.length < 34) {
			try {
				return new String(msgInBytes, m_ebcdicCharset);
			} catch (UnsupportedEncodingException e) {
				return new String(msgInBytes);
			}
		}

		byte[] toDecrypt = new byte[msgInBytes.length - 33];
		System.arraycopy(msgInBytes, 33, toDecrypt, 0, msgInBytes.length - 33);
		StringBuffer decMsg = null;
		try {
			decMsg = new StringBuffer(new String(msgInBytes, 0, 33, m_ebcdicCharset));
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			return "";
		}
		// call the decrypt function
		String desKeyFileName = GetDesKeyFileName();
		byte[] decryptedData = Decrypt(desKeyFileName, SIID, toDecrypt,
								encType, m_ebcdicCharset);
		if (decryptedData == null || (decryptedData.length == 0)) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" Error occured while decrypting the message.Unable to proceed");
			}
			return decMsg.toString();
		}
		try {
			decMsg.append(new String(decryptedData, m_ebcdicCharset));
		} catch (UnsupportedEncodingException e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" "+ e.getMessage(), e);
			}
			decMsg.append(new String(decryptedData));
		}
		return decMsg.toString();
	}

	/**
	 * This is SM Receive function. It gets the message length passed to it and
	 * reads that many bytes from the socket. The decryption is also handled in
	 * this function.
	 * 
	 * @param Len int - message length
	 * @return String String - Message
	 */
	private String GetPartialMSG(int Len, boolean initialPacket, long timeout) 
	        throws IOException, TimeoutException , ExecutionException, InterruptedException, SMException {
		String strReturnMSG = "";
		int bytesRead = 0;
		long ThreadId = Thread.currentThread().getId();
		// ReadSocket stores its count in nBytesRead and allocates bBuffer of Len bytes on the
		// first call of a message. Reading repeats until Len bytes have arrived; end of stream
		// before any byte throws the connection-broken IOException, while end of stream later
		// stops the loop and leaves the rest of bBuffer zero-filled.
		ReadSocket(Len, bytesRead, timeout);
		if(nBytesRead != -1){

			bytesRead += nBytesRead;
			while (bytesRead != Len)
			{
				ReadSocket(Len, bytesRead, timeout);
				if (nBytesRead == -1) {
					break;
				}

				bytesRead += nBytesRead;
			}

			// The header is decoded with the platform default charset here; Receive does the
			// EBCDIC conversion.
			if (initialPacket) {
				strReturnMSG = new String(bBuffer);
			} else {
				// Bodies under 30 bytes have no encryption letter and are returned as
				// default-charset text.
				if (bBuffer.length < 30) {
					strReturnMSG = new String(bBuffer);
				} else {

					String EncType = null;
					strReturnMSG = new String(bBuffer);
					// Byte 30 of the body holds the encryption letter; "-" or a space means plain
					// text decoded with m_ebcdicCharset, and anything else goes to
					// GetDecryptedMsg.
					if(strReturnMSG.length() > 33 && strReturnMSG.substring(31, 33).equals("CG"))
					{
					    EncType = new String(bBuffer, 30, 1);
					} else {
					    try {
						EncType = EBCDICToASCII(new String(bBuffer, 30, 1, m_ebcdicCharset));
					    } catch (UnsupportedEncodingException e) {
						if (log.isErrorEnabled() && (e.getCause() != null)) {
							log.error("ThreadId: "+ThreadId+e.getCause());
						}
						log.warn(e.getMessage(), e);
					    }
					}

					if (log.isTraceEnabled()) {
						log.trace("ThreadId: "+ThreadId+" EncType " + EncType);
					}
					if (EncType.equalsIgnoreCase("-") || EncType.equalsIgnoreCase(" ")) {
						strReturnMSG = new String(bBuffer, m_ebcdicCharset);
					}
					else
						strReturnMSG = GetDecryptedMsg(bBuffer);
				}
			}
		} else {
			// Connection with the Agent is broken
			//throw exception
			Message msg = new Message(Message.Type.Error, "pe2_err_connection_broken");
			log.error("ThreadId: "+ThreadId+" Error message: " + msg.getMessage());
			throw new IOException(msg.getMessage());
		}
		return strReturnMSG;
	}

	// Buffer to Read bytes from Socket
	int nBytesRead = 0;
	int nBytesAlreadyUsed = 0;
	/**
	 * Buffer of the message being read, replaced at the start of each message; ReadSocket fills it
	 * and GetPartialMSG decodes it.
	 */
	byte[] bBuffer = null;
	/*
	 * This function tries to read bytes from the socket of length Len
	 * Returns the byte buffer to the caller.
	 */
	byte[] ReadSocket(final int Len, final int bytesRead, long timeout_seconds) throws IOException, TimeoutException,ExecutionException, InterruptedException {
		// bBuffer and nBytesRead are instance fields, so one receive must finish before another
		// starts on the same instance.
		if (bytesRead == 0){ //first read of a message: allocate a new buffer
			bBuffer = new byte[Len];
		}
		// A new thread pool for each read, shut down in the finally block; the blocking read runs
		// on its thread so it can be abandoned when the timeout, applied in milliseconds, runs
		// out.
		ExecutorService executor = Executors.newCachedThreadPool();
		Callable<Object> task = new Callable<Object>() {
			@Override
			public Object call() throws IOException {
				try {
					if (SSLEnabled ? m_sslReadWriteSock.isClosed() : m_ReadWriteSock.isClosed()) {
						try {
							// Initialise socket for communication
							Init();
						} catch (GeneralException e) {
							if (log.isErrorEnabled()) {
								log.error("Exception in init before receive: " + e.getMessage(), e);
							}
							throw new IOException(e.getMessage());
						}
					}
					// Fills bBuffer from offset bytesRead; the count, or -1 at end of stream, goes
					// to the field nBytesRead, which the caller reads instead of the future's
					// result.
					nBytesRead = m_ReadStream.read(bBuffer, bytesRead, Len	- bytesRead);
				} catch (IOException e) {
					throw (e);
				}
				return new Integer(nBytesRead);
			}
		};
		Future<Object> future = executor.submit(task);
		try {
			// A timeout of 0 throws TimeoutException at once unless the read has already finished.
			future.get(timeout_seconds, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			log.warn(e.getMessage(), e);
			throw (e);
		} catch (InterruptedException e) {
			log.warn(e.getMessage(), e);
			throw (e);
		} catch (ExecutionException e) {
			log.warn(e.getMessage(), e);
			if (e.getCause() != null) {
				// The task declares only IOException, which is unwrapped and rethrown so callers
				// see the socket error itself.
				IOException actualExc = (IOException) e.getCause();
				throw (actualExc);
			} else {
				throw (e);
			}
		} finally {
			// A read still running after a timeout or interrupt leaves the stream at an unknown
			// position, so the sockets are closed, releasing the transaction slot, and
			// cancel(true) interrupts the worker; the next Send or read reopens through Init.
			if (!future.isDone()) {
				closeSockets();
			}
			future.cancel(true);
			executor.shutdown();
		}

		return bBuffer;
	}			
	
	/**
	 * This method validates the CN of the peer certificate chain against the
	 * configured certificate subject, or against the given host if none is
	 * configured.
	 * 
	 * @throws SSLPeerUnverifiedException
	 * 		- on SSL exception
	 * @throws IOException
	 * 		- on IO exception
	 */
	private boolean validateSubject(String fqdn) throws SSLPeerUnverifiedException, IOException {

		// Walks every certificate in the peer chain, leaf and issuers alike, and succeeds on the
		// first whose CN equals the expected subject exactly, case included. getSession runs the
		// handshake if needed, so a failed handshake surfaces here as SSLPeerUnverifiedException.
		// The outcome is written to certValidationLog either way.
		boolean isReadWriteSocketSubjectValidated = false;
		// Collects every non-empty CN seen, for the failure text.
		StringBuilder subjectList = new StringBuilder();
		String subjectToValidate = this.cgCertSubject;
		boolean isFirstValue = true;
		if(Util.isNullOrEmpty(cgCertSubject))
		{
			subjectToValidate = fqdn;
		}
		for (X509Certificate cert : (X509Certificate[]) (m_sslReadWriteSock.getSession().getPeerCertificates())) {
			String cgSubject = getCNFromDN(cert.getSubjectDN().getName());
			if (Util.isNotNullOrEmpty(cgSubject)) {
				if(isFirstValue)
				{
					subjectList.append(cgSubject);
					isFirstValue = false;				
				}else{
					subjectList.append(", " + cgSubject);
				}
			}
			if (subjectToValidate.equals(cgSubject)) {
				isReadWriteSocketSubjectValidated = true;
				break;
			}
		}
		if(!isReadWriteSocketSubjectValidated)
		{
			this.setCertValidationLog("disableHostnameVerification : " + disableHostnameVerification + ". CGCertSubject : " + cgCertSubject +  ". Validating against Host : " + subjectToValidate + ". Cert Subject is invalid. List of Subjects : " + subjectList);
			log.debug("disableHostnameVerification : " + disableHostnameVerification + ". CGCertSubject : " + cgCertSubject +  ". Validating against Host : " + subjectToValidate + ". Cert Subject is invalid. List of Subjects : " + subjectList);
			return false;
		}else {
			this.setCertValidationLog("disableHostnameVerification : " + disableHostnameVerification + ". CGCertSubject : " + cgCertSubject +  ". Validating against Host : " + subjectToValidate + ". Cert Subject is valid.");
			log.debug("disableHostnameVerification : " + disableHostnameVerification + ". CGCertSubject : " + cgCertSubject +  ". Validating against Host : " + subjectToValidate + ". Cert Subject is valid.");
			return true;
		}
	}

	//Below method extract CN from DN
	private String getCNFromDN(String dn) {
		// Parses the DN with LdapName and returns the first CN in its RDN list, which LdapName
		// orders from the rightmost RDN of the string; no CN, an empty DN or a parse error gives
		// "".
		if (Util.isNotNullOrEmpty(dn)) {
			try {
				LdapName ldapName = new LdapName(dn);
				for (Rdn rdn : ldapName.getRdns()) {
					if (rdn.getType().equalsIgnoreCase("CN")) {
						return rdn.getValue().toString();
					}
				}
			} catch (java.lang.IndexOutOfBoundsException ex) {
				log.error("Error while getting CN of certificate : " + ex.toString());
				return "";
			} catch (InvalidNameException e) {
				log.error("Invalid DN" + e.toString());
				return "";
			}
		}
		return "";
	}
	
	//Logs sent and received messages in debug mode, masking the application password (PA, UT, UA, AA and RS).
	public void printLog(String msg, boolean isSend, long ThreadId){
		// Fields after the fixed prefix are length-prefixed: three hex digits, then that many
		// characters. On send, the length at 58 to 60 plus 61 gives the start of the next field,
		// so "00A" moves to 71. Types other than UT skip two more fields, and RS then finds the
		// field after the marker "PE2EX:" and skips one more; the field reached is the password.
		int currentIndex = 0;
		int currIndex = 0;
		String msgType = null;
		String logMsg = null;
		try{
			String sentRecMsg = null;
			if(isSend){
				currentIndex = 10;
				msgType = msg.substring(41, 43);
				sentRecMsg = "Sent";
			}else{
				msgType = msg.substring(31, 33);
				sentRecMsg = "Received";
			}
			if(isSend){
				if(msgType.equals("AA") || msgType.equals("PA") || msgType.equals("UT") || msgType.equals("UA") || msgType.equals("RS")){//only for PA,UT,UA,AA and RS
					//To Skip some static and dynamic information
					currIndex = (int)Integer.valueOf(msg.substring(58, 61), 16);
					currIndex = currIndex + 61;
					if(!msgType.equals("UT")){
						currIndex = currIndex + (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16) + 3;
						currIndex = currIndex + (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16) + 3;
						if(msgType.equals("RS")){
							currIndex = msg.indexOf("PE2EX:", currIndex) + 7;
							currIndex = currIndex + (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16) + 3;
						}
					}
					//Masking application password.
					int passwordLength = (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16);
					// The password text is replaced by "*****" while its length prefix is kept; an
					// empty password, or a UA value starting with a backslash, is logged unmasked.
					if(passwordLength>=1 && !(msgType.equals("UA") && msg.charAt(currIndex+3)=='\\')){
						logMsg = msg.substring(0, (currIndex+3)) + "*****" + msg.substring(currIndex+passwordLength+3);
					}else{
						logMsg = msg;
					}
				}else{
					logMsg = msg;
				}

			}else{ //only for PA		  
				// Received PA messages starting with U: the length at 52 to 54 plus 51 gives the
				// first field, then three fields, one character (the L), and three more fields are
				// skipped before the next field is masked.
				if(msg.substring(0,1).equals("U") && msgType.equals("PA")){
					currIndex = currIndex + (int)Integer.valueOf(msg.substring(52, 55), 16) + 51;

					int count = 0;
					while(++count <= 3){
						currIndex = currIndex + (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16) + 3;
					}
					currIndex++; //for letter L
					count = 0;
					while(++count <= 3){
						currIndex = currIndex + (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16) + 3;
					}
					logMsg = msg.substring(0, (currIndex+3)) + "*****" + msg.substring((currIndex + (int)Integer.valueOf(msg.substring(currIndex, (currIndex+3)), 16) + 3));
				}else{
					logMsg = msg;
				}
			}		
			// The bracketed label is the nine characters after currentIndex, which is the SIID in
			// both directions: 11 to 19 on send and 1 to 9 in a received body.
			log.debug("ThreadId: "+ThreadId+": "+sentRecMsg+" (" +logMsg.substring((currentIndex + 1),(currentIndex + 10))+ "): "+logMsg);
		} catch(Exception e){
			// Any parsing failure on a short or malformed message logs only a generic error, so
			// the message itself, password included, is not written.
			if(log.isErrorEnabled()){
				log.error("ThreadId: "+ThreadId+" Error while logging msg");
				if(e.getMessage() != null){
					log.error("ThreadId: "+ThreadId+" Exception in printLog: " + e.getMessage());
				}
			}
		}
	}
}
