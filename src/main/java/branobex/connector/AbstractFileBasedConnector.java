/*
 * Opens an input stream on a file that a connector reads, either from the local filesystem or
 * through a remote transport chosen by the "filetransport" attribute. getFileStream builds a
 * connection map from the application's attributes, marks passwords and passphrases as sensitive
 * log values, and hands off to a per-protocol helper that creates a FileTransport and passes it to
 * getInputStream. That method connects through initTransfer, which records each connected
 * transport in a shared list. It then either downloads to a local destination and closes the
 * transport at once, or returns a live remote stream whose transport stays open until
 * closeResources is called.
 */
package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.LogContext;
import connector.common.transport.FTPFileTransport;
import connector.common.transport.FTPSFileTransport;
import connector.common.transport.FileTransport;
import connector.common.transport.SCPFileTransport;
import connector.common.transport.SFTPFileTransport;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import branobex.common.IdentityIQBridgeUtil;
import branobex.object.Application;
import branobex.tools.GeneralException;

public abstract class AbstractFileBasedConnector extends AbstractConnector {
    private static ConnectorLogger log = ConnectorLogger.getLogger(AbstractFileBasedConnector.class);
    /*Configuration keys*/
    public static final String	CONFIG_TRANSPORT				= "filetransport";
    public static final String	CONFIG_REGULAR_EXPRESSION		= "regularExpression";
    public static final String	CONFIG_TRANSPORT_USER			= "transportUser";
    public static final String	CONFIG_TRANSPORT_USER_PW		= "transportUserPassword";
    public static final String	CONFIG_SCP_PRIVATE_KEY			= "scpPrivateKey";
    /**
     * These two keys are read only in this class; each passphrase is copied into the connection
     * map under the same key name.
     */
    private static final String	CONFIG_SFTP_PASSPHRASE			= "PassphraseForPrivateKey";
    private static final String	CONFIG_FTPS_PASSPHRASE			= "ftpsClientCertificatePassphrase";
    public static final String	CONFIG_FILE						= "file";
    public static final String	CONFIG_PORT						= "port";
    @Deprecated
    public static final String	CONFIG_DEST_DIR					= "fileTransferDestinationDirectory";

    /*Transport types*/
    public static final String	TRANSPORT_TYPE_LOCAL			= "local";
    public static final String	TRANSPORT_TYPE_FTP				= "ftp";
    public static final String	TRANSPORT_TYPE_FTPS				= "ftps";
    public static final String	TRANSPORT_TYPE_SCP				= "scp";
    public static final String	TRANSPORT_TYPE_SFTP				= "sftp";

    /**
     * Holds every transport that connected successfully, including ones already closed after a
     * download; closeResources closes each entry and clears the list.
     */
    private List<FileTransport>	_transports;
    /**
     * Created on the first existing file inspected, with keys fileName, absolutePath, length and
     * lastModified. Later calls overwrite the keys, so it describes the last file seen, and it is
     * never reset here.
     */
    Map<String,Object>			_fileStats;

    public AbstractFileBasedConnector(Application application) {
        super(application);
        _transports = new ArrayList<FileTransport>();
    }

    /**
     * With no destination, a remote file comes back as an open transport stream rather than a
     * downloaded local copy.
     */
    protected InputStream getFileStream(String fileName) throws GeneralException {
        return getFileStream(fileName, null);
    }

    /**
     * Accumulates file attributes for download
     * @param file the file to inspect
     */
    private void buildFileStats(File file) {
        // A null or missing file leaves the map untouched, and still null if no file has been
        // inspected yet.
        if(file != null && file.exists()) {
            if(_fileStats == null) {
                _fileStats = new HashMap<String, Object>();
            }

            _fileStats.put("fileName", file.getName());
            _fileStats.put("absolutePath", file.getAbsolutePath());
            _fileStats.put("length", file.length());
            _fileStats.put("lastModified", file.lastModified());
        }
    }

    /**
     * Returns null when a local file is not found. A null fileName fails before the try block, so
     * only that error reaches the caller unwrapped.
     */
    protected InputStream getFileStream(String fileName, String destination) throws GeneralException {
        InputStream stream = null;
        if(fileName == null) {
            throw new GeneralException("Filename cannot be null.");
        }
        try {
            String transport = getStringAttribute(CONFIG_TRANSPORT);
            // A null transport or exactly "local" selects the local branch. compareTo needs an
            // exact, case-sensitive match, so a value such as "FTP" falls through to the
            // unknown-transport error.
            if((transport != null) && (TRANSPORT_TYPE_LOCAL.compareTo(transport) != 0)) {
                // Let's make sure it is trimmed...
                String host = getRequiredStringAttribute("host") != null?getRequiredStringAttribute("host") .trim():null;
                String user = getRequiredStringAttribute(CONFIG_TRANSPORT_USER);
                // A missing port stays null and is still put into the map as a null value.
                String port = (getStringAttribute(CONFIG_PORT) != null)?getStringAttribute(CONFIG_PORT).trim():null;
                // Copies all application attributes so the transport can read extra settings;
                // host, user and port are then replaced with their trimmed values.
                Map connectMap = new HashMap(getAttributes());
                connectMap.put("host",host);
                connectMap.put("user",user);
                connectMap.put(CONFIG_PORT, port);
                if(TRANSPORT_TYPE_FTP.compareTo(transport) == 0) {
                    // FTP and FTPS require a password, while SCP and SFTP accept a missing one.
                    String pw = getRequiredEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    connectMap.put("password",pw);
                    // Registered with the log context as a sensitive value, as is each secret
                    // placed in the map below.
                    LogContext.addSensitiveValue(pw);
                    String mode = getStringAttribute("connectionMode");
                    if(mode != null)
                        connectMap.put("connectionMode",mode);

                    stream = ftpContents(connectMap,fileName,destination);

                } else if(TRANSPORT_TYPE_FTPS.compareTo(transport) == 0) {

                    String password = getRequiredEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    connectMap.put("password",password);
                    LogContext.addSensitiveValue(password);
                    String passphrase = this.getEncryptedAttr(CONFIG_FTPS_PASSPHRASE);
                    if(passphrase != null){
                        connectMap.put(CONFIG_FTPS_PASSPHRASE, passphrase);
                        LogContext.addSensitiveValue(passphrase);
                    }

                    String mode = getStringAttribute("connectionMode");
                    if(mode != null)
                        connectMap.put("connectionMode",mode);

                    stream = ftpsContents(connectMap,fileName,destination);
                } else if(TRANSPORT_TYPE_SCP.compareTo(transport) == 0) {
                    // The private key is read as a plain string attribute, not through the
                    // encrypted-attribute lookup used for passwords.
                    String privateKey = getStringAttribute(CONFIG_SCP_PRIVATE_KEY);
                    if(privateKey != null) {
                        log.debug(() -> "Setting private key.");
                        connectMap.put("privateKey",privateKey);
                    }
                    String pw = getEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    if(pw != null){
                        connectMap.put("password",pw);
                        LogContext.addSensitiveValue(pw);
                    }

                    stream = scpContents(connectMap,fileName,destination);

                } else if(TRANSPORT_TYPE_SFTP.compareTo(transport) == 0) {
                    String pw = getEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    String passphrase = this.getEncryptedAttr(CONFIG_SFTP_PASSPHRASE);
                    if(pw != null){
                        connectMap.put("password", pw);
                        LogContext.addSensitiveValue(pw);
                    }
                    if(passphrase != null){
                        connectMap.put(CONFIG_SFTP_PASSPHRASE, passphrase);
                        LogContext.addSensitiveValue(passphrase);
                    }

                    stream = sftpContents(connectMap,fileName,destination);

                } else {
                    // Thrown inside the try block, so the catch below wraps it in another
                    // GeneralException.
                    throw new GeneralException("Unknown transport: " + transport);
                }
            } else {
                // First try the file as it is.
                File file = new File(fileName);
                // Lookup order is the path as given, then the app home joined with the relative
                // path, then the original path again. For example, "data/users.csv" with home
                // "/opt/app" tries "/opt/app/data/users.csv". Absolute paths are never retried.
                if(!file.exists() && !file.isAbsolute()) {
                    // Let's see if we can find it under application home
                    String appHome = getAppHome();
                    if(appHome != null) {
                        file = new File(appHome+File.separator+fileName);
                        if(!file.exists()) {
                            file = new File(fileName);
                        }
                    }
                }
                // A file that is still missing yields a null stream and no exception.
                if(file.exists()) {
                    buildFileStats(file);
                    stream = new BufferedInputStream(new FileInputStream(file));
                }
            }
            // With a destination, the stats describe the downloaded copy and overwrite any earlier
            // entries. This happens in the local branch too.
            if(destination != null) {
                File file = new File(destination);
                buildFileStats(file);
            }
        } catch(Exception e) {
            // Every failure, including I/O, connection and lookup errors, reaches the caller as a
            // GeneralException.
            throw new GeneralException(e);
        }
        return stream;
    }

    private InputStream ftpContents(Map<String,Object>connectMap,String fileName,
                                    String destination) throws Exception {
        // Each call creates a new transport instance, so every file gets its own connection.
        FileTransport transport = new FTPFileTransport();
        return getInputStream(transport,connectMap,fileName,destination);
    }

    private InputStream ftpsContents(Map<String,Object>connectMap,String fileName,
                                     String destination) throws Exception {
        FileTransport transport = new FTPSFileTransport();
        return getInputStream(transport,connectMap,fileName,destination);
    }

    private InputStream scpContents(Map<String,Object>connectMap,String fileName,
                                    String destination) throws Exception {
        FileTransport transport = new SCPFileTransport();
        return getInputStream(transport,connectMap,fileName,destination);
    }

    private InputStream sftpContents(Map<String,Object>connectMap,String fileName,
                                     String destination) throws Exception {
        FileTransport transport = new SFTPFileTransport();
        return getInputStream(transport, connectMap, fileName, destination);
    }

    /**
     * A null map is replaced only in this local variable, so the caller's reference is unaffected.
     * ftpDisableComplete is added only when true. A transport that fails to connect is never
     * recorded, so closeResources will not touch it.
     */
    private void initTransfer(FileTransport transport, Map<String,Object>connectMap) throws Exception {
        if(connectMap == null) {
            connectMap = new HashMap<String,Object>();
        }
        boolean disableFtpComplete = getBooleanAttribute("ftpDisableComplete");
        if(disableFtpComplete) {
            connectMap.put("ftpDisableComplete",new Boolean(disableFtpComplete));
        }
        boolean success = transport.connect(connectMap);

        if(!success) {
            throw new GeneralException("Unable to connect to file transfer server.");
        }
        _transports.add(transport);
    }

    private InputStream getInputStream(FileTransport transport, Map<String, Object> connectMap,
                                       String fileName, String destination) throws Exception {
        InputStream stream = null;
        // initTransfer() is where connection session is opened
        initTransfer(transport,connectMap);
        // Download mode writes the file to the destination, streams the local copy and closes the
        // transport now. Otherwise the stream comes straight from the transport, which stays open
        // in _transports.
        if(destination != null) {
            // Test with File object. This way if the file doesn't exist
            // it won't error out with FileNotFoundException.
            File file = transport.downloadFile(fileName,destination);
            if(file == null) {
                throw new GeneralException(new StringBuilder("Unable to download file [").append(fileName).append( "]").toString());
            }
            stream = new BufferedInputStream(new FileInputStream(file));
            //The caller wants the file. Close all the transport client
            closeTransport(transport);
            transport = null;
        } else {
            // Return the open stream.
            stream = transport.download(fileName);
        }
        return stream;
    }

    /**
     * Finishes any pending transfer with completeDownload before dropping the connection.
     */
    private void closeTransport(FileTransport transport) {
        if(transport != null) {
            transport.completeDownload();
            transport.disconnect();
        }
    }

    /**
     * Reads and discards up to toSkip lines; zero or a negative count reads nothing. For example,
     * toSkip=2 compares 0<2 and 1<2, reading twice, then stops at 2<2. Past end of stream,
     * readLine returns null and the loop keeps going, logging "null".
     */
    public static void skipLines(BufferedReader reader, int toSkip) throws ConnectorException {
        int skipped = 0;
        try {
            while(skipped++ < toSkip) {
                String line = reader.readLine();
                log.debug(() -> "Skipping ["+line+"]");
            }
        } catch(IOException e) {
            throw new ConnectorException(e);
        }
    }

    private String getAppHome() {
        String home = null;
        try {
            home = IdentityIQBridgeUtil.getLibraryPath();
            if(Util.isNotNullOrEmpty(home)) {
                // Cut out the rest after WEB-INF
                int i = home.indexOf("WEB-INF");
                if(i > 0) {
                    home = home.substring(0,i-1);
                }
            }
        } catch(Exception e) {
            // The failure is only logged. The method returns whatever home held, which is null if
            // the library path lookup itself threw.
            log.error(() -> "Unable to find application home.");
        }
        return home;
    }

    /**
     * Closes every recorded transport and then empties the list. If any close throws, the loop
     * stops, the error is logged and not rethrown, and the list is not cleared.
     */
    protected void closeResources() {
        try {
            if(_transports != null && _transports.size() > 0) {
                for(FileTransport transport : _transports) {
                    closeTransport(transport);
                }
                _transports.clear();
            }
        } catch(Exception e) {
            log.error(() -> "Error closing file resources.",e);
        }
    }
}
