/*
 * Implements a file transport over FTPS with an Apache Commons Net FTPSClient: connect reads host,
 * port, credentials, mode and optional client-certificate settings from an options map, logs in
 * and secures the data channel, and download and downloadFile then fetch remote files. The flags
 * loggedIn, downloadCompleted and completePending are shared across calls and enforce the order
 * connect, one download, completeDownload, next download. downloadFile leaves the transfer open
 * like download, so completeDownload must still follow it. disconnect logs out and drops the
 * client, after which validateSession rejects further downloads.
 */
package connector.common.transport;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.net.ssl.KeyManager;

import org.apache.commons.logging.Log;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;

/** Reader class to read data from FTPS file server
*/
public class FTPSFileTransport implements FileTransport {    
	/** Logger for FTPSFileTransport class */
	private static ConnectorLogger log = ConnectorLogger.getLogger(FTPSFileTransport.class); 
	
	/** Default FTPS port */
	private static final String FTPS_PORT = "21";

	/**Active Mode Op*/
	private static final String OP_ACTIVE_MODE = "LocalActiveMode";

	/**Mode Op*/
	private static final String OP_MODE = "connectionMode";

    /**The ftpDisableComplete Op*/
    private static final String OP_DISABLE_FTP_COMPLETE = "ftpDisableComplete";
	
	/** The FTPS client framework object */
	private FTPSClient ftpsClient;

	/** flag to indicate if logged in */
	private boolean loggedIn;

	/* flag to indicate if current download is completed*/
	private boolean downloadCompleted;

    /* flag to indicate if completePending is needed to be called.*/
    private boolean completePending;
	
	/** Auth Method Op */
    private final static String AUTH_METHOD = "ftpsAuthMethod";

    /** FTPS Client Certificate auth method */
    private final static String AUTH_FTPS_CLIENT_CERTIFICATE = "ftpsClientCertificate";

    /** Client certificate file path option for ftps */
    private final static String FTPS_CLIENT_CERTIFICATE_FILE_PATH = "ftpsClientCertificateFilePath";

    /** Client certificate passphrase option for ftps */
    private final static String FTPS_CLIENT_CERTIFICATE_PASSPHRASE = "ftpsClientCertificatePassphrase";
	
	/** Default constructor. */
	public FTPSFileTransport(){
		// downloadCompleted starts true so the first download passes validateSession, and
		// completePending starts true so completeDownload calls completePendingCommand unless
		// connect sees the ftpDisableComplete option.
		ftpsClient = new FTPSClient();
		loggedIn = false;
        downloadCompleted = true;
        completePending = true;
	}

    /** Deprecated constructor; the log argument is ignored. */
    @Deprecated
    public FTPSFileTransport(Log l){
        // Sets the same initial state as the default constructor.
        ftpsClient = new FTPSClient();
        loggedIn = false;
        downloadCompleted = true;
        completePending = true;
    }
	
	/* (non-Javadoc)
	 * @see FileTransport#connect(java.util.Map)
	 */
	@Override
	public boolean connect(Map options) throws Exception {
		// Any exception below, including ClassCastException from an option of the wrong type,
		// reaches the catch blocks, which disconnect before rethrowing.
		boolean success=false;
		try {
			String Server = (String) options.get("host");

			// A missing port falls back to "21", which becomes 21 after Integer.parseInt; a
			// non-numeric port fails there with NumberFormatException.
			String port = (String) options.get("port");
			if (port == null) {
				// Use default FTPS port if port is null
				port = FTPS_PORT;
			}

            String authMethod = (String) options.get(AUTH_METHOD);

            // Certificate settings are read only when ftpsAuthMethod equals ftpsClientCertificate
            // exactly; any other value, or none, connects without a client key manager.
            if (AUTH_FTPS_CLIENT_CERTIFICATE.equals(authMethod)) {
                String clientCertificatePath = (String) options.get(FTPS_CLIENT_CERTIFICATE_FILE_PATH);
                String clientCertificatePassphrase = (String) options.get(FTPS_CLIENT_CERTIFICATE_PASSPHRASE);

                if (Util.isNullOrEmpty(clientCertificatePath)) {
                    throw new Exception("Client certificate file path is required.");
                }

                // A null passphrase is replaced so createClientKeyManager always receives a
                // string.
                if (clientCertificatePassphrase == null) {
                    clientCertificatePassphrase = "";
                }

                // The key manager is installed before connect so it is in place for the TLS
                // handshake.
                KeyManager km = KeyManagerUtils.createClientKeyManager(new File(clientCertificatePath), clientCertificatePassphrase);
                ftpsClient.setKeyManager(km);
            }

			ftpsClient.connect(Server, Integer.parseInt(port));
            //using finalPort variable, because the lambda expression below requires an effectively final value.
            final String finalPort = port;
            log.debug(() -> "Connected to FTPS Server "+Server+":"+finalPort+". Reply: "+ftpsClient.getReplyString());

			// Only the exact value LocalActiveMode selects active mode; null or any other value
			// selects passive mode.
			String mode = (String) options.get(OP_MODE);
			//If mode is not empty, reflect mode changes
			if ( mode != null && OP_ACTIVE_MODE.compareTo(mode) == 0 ) {
				ftpsClient.enterLocalActiveMode();
			} else {
				ftpsClient.enterLocalPassiveMode();
			}
			
			// FTPReply.isPositiveCompletion accepts only 2xx codes, so a 220 greeting continues
			// while 421 disconnects and throws.
			int reply = ftpsClient.getReplyCode();			
			if (!FTPReply.isPositiveCompletion(reply)) {
				disconnect();
				throw new Exception("Failed to connect to FTPS Server: " + Server + ". Reply code:" + reply);
			}	
			String user = (String) options.get("user");
			String password = (String) options.get("password");
			// A rejected login returns false; the exception thrown goes to the catch, and because
			// loggedIn is still false, disconnect skips logout.
			success = ftpsClient.login(user,password);
			if(!success){
				throw new Exception("Failed to login to FTPS Server. Login reply: " + ftpsClient.getReplyString());
			}
			loggedIn = true;

                // Protection buffer size 0 and PROT P request a private, encrypted data channel,
                // as FTPS requires before transfers.
                ftpsClient.execPBSZ(0L);
                ftpsClient.execPROT("P");

            // Only Boolean.TRUE disables completePendingCommand; null or false keeps it enabled.
            Boolean disableComplete = (Boolean) options.get(OP_DISABLE_FTP_COMPLETE);
            if (disableComplete!=null && disableComplete) {
                completePending = false;
            }

			return success;
		}catch(IOException e) {
			disconnect();
			throw e;
		} catch(Exception e) {
			disconnect();
			throw e;
		}
	}
	
	/** Utility function to check if there is active session to FTPS server
	 * @throws Exception if session is not active.
	 */
	private void validateSession() throws Exception{
		// The unfinished-download check runs first, so it is reported even if the connection has
		// also dropped.
		if(!downloadCompleted){
			throw new Exception("Previous download was not completed.");
		}
		if (ftpsClient == null || !ftpsClient.isConnected() || !loggedIn){
			throw new  Exception("FTPS session is not established.");
		}
	}

	/* (non-Javadoc)
	 * @see FileTransport#downloadFile(java.lang.String, java.lang.String)
	 */
	@Override
	public File downloadFile(String source, String destination) throws Exception {
		validateSession();
		File destinationFile = null;
		FileOutputStream fileOutputStream = null;
		InputStream is = null;
		try{
			// The destination file is created or truncated before the remote stream is requested,
			// so a failed download can leave an empty file.
			destinationFile = new File(destination);
			fileOutputStream = new FileOutputStream(destinationFile);
			is = download(source);
			if(is == null){
				throw new Exception("File stream is null.");
			}
	        // Copies in chunks of at most 2048 bytes; a 5000-byte file typically reads 2048, 2048
	        // and 904, then -1 ends the loop.
	        byte[] buffer = new byte[2048];
	        int bytesRead = 0;
	        while ((bytesRead = is.read(buffer, 0, 2048)) != -1) {
	        	fileOutputStream.write(buffer, 0, bytesRead);
	        }
	        // Setting is to null after closing stops the finally block from closing it again.
	        is.close();
	        is = null;
	        return destinationFile;
		} catch (IOException e) {
			throw new Exception(e);
		}
        finally{
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error(() -> "Exception while closing file stream.", e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    log.error(() -> "Excetpion while closing file output stream.", e);
                }
            }
        }
	}

    /* (non-Javadoc)
	 * @see FileTransport#download(java.lang.String)
	 */
	@Override
	public InputStream download(String file) throws Exception {
		validateSession();
		InputStream stream = null;
		try {
			// retrieveFileStream returns null when the server refuses the transfer, and the logged
			// reply shows why.
			InputStream ftpsStream = ftpsClient.retrieveFileStream(file);
            log.debug(() -> "Reply: "+ftpsClient.getReplyString());
            if (ftpsStream == null) {
				throw new Exception("Failed to get file stream for : "+file);
			}
            stream = new BufferedInputStream(ftpsStream);

			// Marked incomplete only after a stream is obtained, so a failed request does not
			// block the next download.
			downloadCompleted = false;
		} catch(IOException e) {
			throw new Exception(e);
		}
		
		return stream;	
	}

	@Override
	public boolean completeDownload() {
		boolean success=false;
		try {
			// Does nothing and returns false when no download is open.
			if(ftpsClient !=null && ftpsClient.isConnected() && !downloadCompleted) {
                if (completePending) {
                    success=ftpsClient.completePendingCommand();
                } else {
                    log.debug(() -> "completePendingCommand skipped.");
                }
                // Only reached if completePendingCommand did not throw; on IOException the flag
                // stays false and validateSession keeps refusing downloads.
                downloadCompleted=true;
			}
		} catch (IOException e) {
			log.error(() -> "Failed to check file download completion status.", e);
		}
		return success;
	}
		
	/* (non-Javadoc)
	 * @see FileTransport#disconnect()
	 */
	@Override
	public void disconnect() {
		try{
			if(ftpsClient !=null){
				if(ftpsClient.isConnected()){
					try {
						if(loggedIn){
							ftpsClient.logout();
							loggedIn = false;
						}
					} finally {
						// In finally so the socket is closed even if logout throws.
						ftpsClient.disconnect();
					}
				}
				// Skipped when logout or disconnect throws IOException, which leaves the client
				// object in place.
				ftpsClient = null;
			}
		} catch(IOException e) {
            log.error(() -> "Failed to close FTPS connection", e);
		}
	}

}
