/*
 * Reads files from an FTP server in one session: connect opens the connection, picks active or
 * passive mode and logs in, then each transfer either copies a file to a local path or hands back
 * a stream. A streamed transfer must be finished with completeDownload before the next one,
 * because the downloadCompleted flag shared by these methods blocks validateSession until then.
 * The completePending flag, set from the options, decides whether completeDownload reads the
 * server's final reply. disconnect logs out when logged in and closes the connection, and connect
 * calls it itself on any failure.
 */
package connector.common.transport;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/** Reader class to read data from an FTP file server. */
public class FTPFileTransport implements FileTransport {
	/** Logger for FTPFileTransport class */
	private static ConnectorLogger log = ConnectorLogger.getLogger(FTPFileTransport.class);

	/** Default FTP port */
	private static final String FTP_PORT = "21";

	/**Active Mode Op*/
	private static final String OP_ACTIVE_MODE = "LocalActiveMode";

	/**Mode Op*/
	private static final String OP_MODE = "connectionMode";

	/**The ftpDisableComplete Op*/
	private static final String OP_DISABLE_FTP_COMPLETE = "ftpDisableComplete";

	/** The FTP client framework object */
	private FTPClient ftpClient;

	/** flag to indicate if logged in */
	private boolean loggedIn;

	/* flag to indicate if current download is completed*/
	private boolean downloadCompleted;

	/* flag to indicate if completePending is needed to be called.*/
	private boolean completePending;

	/**
	 * No transfer is open at first, so the first download passes validateSession.
	 */
	public FTPFileTransport() {
		ftpClient = new FTPClient();
		loggedIn = false;
		downloadCompleted = true;
		completePending = true;
	}

	@Override
	public boolean connect(@SuppressWarnings("rawtypes") Map options) throws Exception {
		try {
			String server = (String) options.get("host");
			String port = (String) options.get("port");
			if (port == null) {
				port = FTP_PORT;
			}
			// A non-numeric port throws NumberFormatException here, which the catch below turns
			// into a disconnect and a rethrow.
			ftpClient.connect(server, Integer.parseInt(port));
			final String finalPort = port;
			log.debug(() -> "Connected to FTP Server " + server + ":" + finalPort + ". Reply: " + ftpClient.getReplyString());

			String mode = (String) options.get(OP_MODE);
			// The comparison is case-sensitive, so only the exact text "LocalActiveMode" selects
			// active mode; "localactivemode" or no value gives passive mode.
			if (mode != null && OP_ACTIVE_MODE.compareTo(mode) == 0) {
				ftpClient.enterLocalActiveMode();
			} else {
				ftpClient.enterLocalPassiveMode();
			}

			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new Exception("Failed to connect to FTP Server: " + server + ". Reply code:" + reply);
			}
			String user = (String) options.get("user");
			String password = (String) options.get("password");
			if (!ftpClient.login(user, password)) {
				throw new Exception("Failed to login to FTP Server. Login reply: " + ftpClient.getReplyString());
			}
			loggedIn = true;

			// The option must be a Boolean; a String "true" fails the cast, and the catch then
			// disconnects and rethrows.
			Boolean disableComplete = (Boolean) options.get(OP_DISABLE_FTP_COMPLETE);
			if (disableComplete != null && disableComplete) {
				completePending = false;
			}
			return true;
		} catch (Exception e) {
			// Runs for every failure, including a refused login, so no half-open connection is
			// left behind.
			disconnect();
			throw e;
		}
	}

	/** @throws Exception if a download is still open or there is no session */
	private void validateSession() throws Exception {
		// A stream from download that was not finished with completeDownload makes every later
		// transfer fail here.
		if (!downloadCompleted) {
			throw new Exception("Previous download was not completed.");
		}
		if (ftpClient == null || !ftpClient.isConnected() || !loggedIn) {
			throw new Exception("FTP session is not established.");
		}
	}

	@Override
	public File downloadFile(String source, String destination) throws Exception {
		validateSession();
		File destinationFile = new File(destination);
		// The local file is created or truncated before the transfer starts, and the stream is
		// closed even when the retrieval fails.
		try (FileOutputStream out = new FileOutputStream(destinationFile)) {
			if (!ftpClient.retrieveFile(source, out)) {
				throw new Exception("Failed to download " + source + ". Reply: " + ftpClient.getReplyString());
			}
			return destinationFile;
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	@Override
	public InputStream download(String file) throws Exception {
		validateSession();
		try {
			// A null stream means the server refused the transfer; downloadCompleted then stays
			// true.
			InputStream ftpStream = ftpClient.retrieveFileStream(file);
			log.debug(() -> "Reply: " + ftpClient.getReplyString());
			if (ftpStream == null) {
				throw new Exception("Failed to get file stream for : " + file);
			}
			downloadCompleted = false;
			return new BufferedInputStream(ftpStream);
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	@Override
	public boolean completeDownload() {
		boolean success = false;
		try {
			if (ftpClient != null && ftpClient.isConnected() && !downloadCompleted) {
				if (completePending) {
					// Reads the server's final reply for the transfer; the caller should have
					// closed the stream first.
					success = ftpClient.completePendingCommand();
				} else {
					log.debug(() -> "completePendingCommand skipped.");
				}
				// Reset even when the reply was negative or was skipped, so the next transfer is
				// not blocked; an IOException skips this and leaves the flag false.
				downloadCompleted = true;
			}
		} catch (IOException e) {
			log.error(() -> "Failed to check file download completion status.", e);
		}
		// False when no download was open, when the reply was skipped, or when the reply was
		// negative.
		return success;
	}

	@Override
	public void disconnect() {
		try {
			if (ftpClient != null && ftpClient.isConnected()) {
				try {
					if (loggedIn) {
						ftpClient.logout();
						loggedIn = false;
					}
				} finally {
					// Runs even if logout throws; IOExceptions from either call are logged, not
					// thrown.
					ftpClient.disconnect();
				}
			}
		} catch (IOException e) {
			log.error(() -> "Failed to close FTP connection", e);
		}
	}
}
