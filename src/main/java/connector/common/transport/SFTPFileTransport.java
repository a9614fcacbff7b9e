/*
 * Downloads remote files over SFTP with the sshj client, staging each file in a local directory
 * before handing it to the caller. connect reads the timeout, port, destination directory and
 * authentication settings from an options map, opens the SSH session against the user's known
 * hosts and authenticates; it has to succeed before downloadFile or download are used. Both
 * download paths go through internalDownload, which writes the file under a name tagged with the
 * calling thread's id. download also records the staged file in a shared list, so that
 * completeDownload or disconnect can delete it later, and a connection or I/O failure tears the
 * session down through disconnect.
 */
package connector.common.transport;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;

import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.xfer.FileSystemFile;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;

/**
 * One instance holds one SSH session; the staged-file list and the deleteExisting flag are
 * instance state shared by every call made on it.
 */
public class SFTPFileTransport implements FileTransport {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SFTPFileTransport.class);

    /**
     * Accepted values of the AUTH_METHOD option, compared exactly in authToServer.
     */
    private static final String AUTH_TYPE_PUBLICKEY = "publickey";
    private static final String AUTH_TYPE_PASSWORD = "password";
    /**
     * Option key; a value that Util.otob treats as true makes downloadFile delete an existing
     * destination file instead of renaming it aside.
     */
    public static final String DELETE_EXISTING = "sftpDeleteExsting";
    public static final String AUTH_METHOD = "sftpAuthMethod";
    /**
     * Default port kept as text because the options map carries the port as a string, which
     * connect parses.
     */
    public static final String SFTP_PORT = "22";
    /**
     * Option keys for the connect timeout in milliseconds and for public key authentication.
     */
    private static final String ATTR_SSH_LOGIN_TIMEOUT = "SSHLoginTimeout";
    private static final String ATTR_PASSPHRASE_PRIVATE_KEY = "PassphraseForPrivateKey";
    private static final String ATTR_PRIVATE_KEY_FILE_PATH = "PrivateKeyFilePath";

    private String server = null;
    /**
     * Null unless a "destinationDir" option was given; getDestinationDir then falls back to the
     * system temp directory.
     */
    private String destinationDirectory;
    /**
     * Starts false and is only ever set to true by connect, so once enabled it stays enabled for
     * this instance.
     */
    boolean deleteExisting;
    /**
     * Files staged by download, guarded by synchronizing on the list itself; an entry leaves it
     * only when removeFiles deletes the file.
     */
    private ArrayList<File> files = new ArrayList<>();

    /**
     * Null until connect runs; disconnect checks for null before using it.
     */
    private SSHClient sshjClient = null;

    /**
     * Prefix that, joined with a thread id, tags staged file names so removeFiles can tell which
     * thread owns each one.
     */
    private static final String THREAD = "Thread";

    public SFTPFileTransport() {
        deleteExisting = false;
    }

    /**
     * The log argument is not stored; all logging goes through the static logger.
     */
    @Deprecated
    public SFTPFileTransport(Log _log) {
        deleteExisting = false;
    }

    /**
     * Returns true only when both connecting and authenticating succeed; any exception, such as a
     * non-numeric port or a rejected host key, is rethrown as a new Exception carrying the
     * original's text.
     */
    @Override
    public boolean connect(@SuppressWarnings("rawtypes") java.util.Map options) throws Exception {
        try {
            // Used when the option is missing or unparsable, e.g. "abc" logs a warning and keeps
            // 1000 ms.
            int sshLoginTimeout = 1000;
            String timeout = (String) options.get(ATTR_SSH_LOGIN_TIMEOUT);
            if (timeout != null) {
                try {
                    sshLoginTimeout = Integer.parseInt(timeout);
                }
                catch (NumberFormatException e) {
                    // Copy needed because the lambda can only capture an effectively final
                    // variable.
                    int finalSshLoginTimeout = sshLoginTimeout;
                    log.warn(() -> new StringBuilder("The 'SSHLoginTimeout' provided is incorrect. ")
                            .append(e.getMessage()).append(". Defaulting the attribute '").append(ATTR_SSH_LOGIN_TIMEOUT)
                            .append("' to ").append(finalSshLoginTimeout).append("ms.").toString());
                }
            }
            String dest = (String) options.get("destinationDir");
            if (dest != null) {
                this.destinationDirectory = dest;
            }
            Object deleteExisting = options.get(DELETE_EXISTING);
            // Only a true value changes the flag; an absent or false option leaves whatever an
            // earlier connect set.
            if (Util.otob(deleteExisting)) {
                this.deleteExisting = true;
            }
            this.server = (String) options.get("host");
            String port = SFTP_PORT;
            port = (String) options.get("port");
            // A missing "port" option falls back to "22".
            if (port == null) {
                port = SFTP_PORT;
            }
            // Effectively final copy for the logging lambda.
            String finaPort = port;
            log.debug(() -> new StringBuilder(
                            "Connecting to the server ").append(this.server).append(":")
                    .append(finaPort).append(" using the sshj library based client").toString());

            this.sshjClient = new SSHClient();
            // Host keys are verified against the known hosts of the current user.
            sshjClient.loadKnownHosts();
            // Set before connect so the limit applies to opening the socket.
            sshjClient.setConnectTimeout(sshLoginTimeout);
            sshjClient.connect(this.server, Integer.parseInt(port));
            // Authentication needs the transport connection made on the line above.
            authenticate(options);

            return true;
        }
        catch (Exception e) {
            // Releases the session and deletes this thread's staged files before the wrapped
            // exception is thrown.
            disconnect();
            throw new Exception(new StringBuilder("Error connecting the SFTP client: ").append(e).toString());
        }
    }

    /**
     * Fetches into staging, then moves the file to destination. If destination already exists it
     * is either deleted or renamed to destination plus "." plus the current milliseconds, e.g.
     * report.csv becomes report.csv.12345. A failed delete or rename is only logged. Whether the
     * call succeeds is then decided by the final move. This path never adds the staged file to the
     * cleanup list.
     */
    @Override
    public File downloadFile(String pathToFile, String destination) throws Exception {
        File downloadedFile = internalDownload(pathToFile);
        File fqFile = new File(destination);
        if (fqFile.exists()) {
            if (this.deleteExisting) {
                if (!fqFile.delete()) {
                    log.debug(() -> new StringBuilder("Unable to remove existing file [")
                            .append(destination).append("]").toString());
                }
                else {
                    log.debug(() -> new StringBuilder("Removed existing file [").append(destination).append("]").toString());
                }
            }
            else {
                String alternate = new StringBuilder(destination).append(".").append(System.currentTimeMillis()).toString();
                File alternateName = new File(alternate);
                if (!fqFile.renameTo(alternateName)) {
                    log.debug(() -> new StringBuilder("Unable to move away existing file [")
                            .append(destination).append("] to [").append(alternate).append("]").toString());
                }
                else {
                    log.debug(() -> new StringBuilder("Moved existing file [").append(destination).append("] to [")
                            .append(alternate).append("]").toString());
                }
            }
            fqFile = new File(destination);
        }
        // On a failed move the staged copy is deleted so it does not linger in the temp directory,
        // then the call fails.
        if (!downloadedFile.renameTo(fqFile)) {
            downloadedFile.delete();
            throw new Exception(new StringBuilder("Unable to move downloaded file to [")
                    .append(destination).append("].").toString());
        }
        // Effectively final copy for the logging lambda.
        File finalFqFile = fqFile;
        log.debug(() -> new StringBuilder("File Renamed To: ").append(finalFqFile.getAbsolutePath()).toString());
        return fqFile;
    }

    /**
     * Returns a buffered stream over the staged local copy, not over the remote file. The staged
     * file is deleted later only by completeDownload or disconnect called from the same thread
     * that downloaded it.
     */
    @Override
    public InputStream download(String pathToFile) throws Exception {
        InputStream stream = null;
        try {
            File fqFile = internalDownload(pathToFile);
            if (!fqFile.exists()) {
                throw new Exception(new StringBuilder("Unable to download file ").append(pathToFile)
                        .append(" using SFTP because the file couldn't be created!").toString());
            }
            InputStream fs = new FileInputStream(fqFile);
            stream = new BufferedInputStream(fs);
            // Recorded so removeFiles can delete the staged copy once the caller is done with the
            // stream.
            synchronized (this.files) {
                files.add(fqFile);
            }
            return stream;
        }
        catch (IOException e) {
            throw new Exception(new StringBuilder("Error during SFTP download: ").append(e).toString());
        }
    }

    @Override
    public boolean completeDownload() {
        removeFiles("completeDownload");
        return true;
    }

    @Override
    public void disconnect() {
        try {
            log.debug(() -> new StringBuilder("Closing the sshj session to the host: ")
                    .append(this.server).append(".").toString());
            if (this.sshjClient != null && this.sshjClient.isConnected()) {
                this.sshjClient.disconnect();
            }
        }
        catch (Exception e) {
            log.error(() -> "Exception while disconnecting sftp.", e);
        }
        finally {
            removeFiles("disconnect");
        }
    }

    private void authenticate(@SuppressWarnings("rawtypes") java.util.Map options) throws Exception {
        String method = (String) options.get(AUTH_METHOD);
        // Password authentication is the default when no method is configured.
        if (method == null) {
            method = AUTH_TYPE_PASSWORD;
        }
        String finalMethod = method;
        log.debug(() -> new StringBuilder("Attempting to authenticate with method  [")
                .append(finalMethod).append("]").toString());
        authToServer(options, method);
    }

    /**
     * The password branch is skipped when both user and password are null, leaving the session
     * unauthenticated. For "publickey", the key is loaded with a passphrase only when a non-blank
     * one is given, and nothing is attempted if the path is not a regular file. Any other type is
     * logged and ignored. Authentication failures are rethrown with the cause attached.
     */
    private void authToServer(@SuppressWarnings("rawtypes") java.util.Map options, String type) throws Exception {
        String user = (String) options.get("user");
        String password = (String) options.get("password");
        if (type.compareTo(AUTH_TYPE_PASSWORD) == 0) {
            if (user != null || password != null) {
                try {
                    sshjClient.authPassword(user, password);
                }
                catch (Exception e) {
                    throw new Exception("Failed to authenticate provided ssh credentials to the host "
                            + "'" + this.server + "'" + " using password authentication type", e);
                }
            }
        }
        else if (type.compareTo(AUTH_TYPE_PUBLICKEY) == 0) {
            String privateKeyPassphrase = (String) options.get(ATTR_PASSPHRASE_PRIVATE_KEY);
            if (privateKeyPassphrase == null) {
                // Null becomes empty so the trim checks below do not throw.
                privateKeyPassphrase = "";
            }
            String privateKeyFile = (String) options.get(ATTR_PRIVATE_KEY_FILE_PATH);
            File isFilePresent = new File(privateKeyFile);
            log.debug(() -> "Authenticating with PUBLIC KEY");
            if (isFilePresent.isFile()) {
                if (privateKeyPassphrase.trim().length() <= 0) {
                    log.debug(() -> "No passphrase provided. In case of authentication failure please make sure private key is not passphrase protected.");
                }
                KeyProvider keys;
                if (privateKeyPassphrase.trim().length() > 0) {
                    char[] passphrase = privateKeyPassphrase.toCharArray();
                    // The passphrase is wrapped as a password finder so sshj can decrypt the key
                    // file.
                    keys = sshjClient.loadKeys(privateKeyFile, PasswordUtils.createOneOff(passphrase));
                }
                else {
                    keys = sshjClient.loadKeys(privateKeyFile);
                }
                try {
                    sshjClient.authPublickey(user, keys);
                }
                catch (Exception e) {
                    throw new Exception("Failed to authenticate provided ssh credentials to the host " + "'" + this.server
                            + "'" + " using public key authentication type", e);
                }
            }
        }
        else {
            log.warn(() -> new StringBuilder("Unimplemented auth method type[")
                    .append(type).append("] ignoring...").toString());
        }
    }

    /**
     * Stores the remote file locally as Thread plus thread id plus base name, e.g. thread 17
     * fetching /out/data.csv writes tempDir/Thread17data.csv. The block locks the instance, so
     * transfers on one instance run one at a time. A fresh SFTP channel is opened and closed for
     * each file. IOException disconnects and is rewrapped.
     */
    private File internalDownload(String pathToFile) throws Exception {
        File downloadedFile = null;
        try {
            File file = new File(pathToFile);
            String tempDir = getDestinationDir();
            // Escaped copy is for the log message only; the transfer uses the raw path.
            String finalPathToFile = StringEscapeUtils.escapeJava(pathToFile);
            log.debug(() -> new StringBuilder("About to download [").append(finalPathToFile)
                    .append("] to [").append(tempDir).append("]").toString());
            synchronized (this) {
                String relativeName = new StringBuilder(THREAD)
                        .append(Thread.currentThread().getId()).append(file.getName()).toString();
                try (SFTPClient sftpClient = this.sshjClient.newSFTPClient()) {
                    sftpClient.get(pathToFile, new FileSystemFile(
                            new StringBuilder(tempDir).append(File.separatorChar).append(relativeName).toString()));
                }
                log.debug(() -> "sftp get call returned without issue.");
                downloadedFile = new File(new StringBuilder(tempDir).append(File.separatorChar).append(relativeName).toString());
                // sshj returned but no file appeared; the session is closed before failing, and
                // this plain Exception is not rewrapped by the catch below.
                if (!downloadedFile.exists()) {
                    disconnect();
                    throw new Exception(new StringBuilder("Unable to download file ")
                            .append(pathToFile).append(" using sftp. SFTP returned but there were problem creating the file.").toString());
                }
                File finalDownloadedFile = downloadedFile;
                log.debug(() -> new StringBuilder("File Downloaded To: ")
                        .append(finalDownloadedFile.getAbsolutePath()).toString());
            }
            return downloadedFile;
        }
        catch (IOException io) {
            disconnect();
            throw new Exception(new StringBuilder("Error during download of file[ ").append(pathToFile)
                    .append("].").append(io).toString());
        }
    }

    private String getDestinationDir() {
        // The system temp directory is used only when no destination directory was configured.
        String dest = System.getProperty("java.io.tmpdir");
        return this.destinationDirectory == null ? dest : this.destinationDirectory;
    }

    /**
     * Copies the list under the lock so file deletion runs without holding it. Only files whose
     * name contains Thread plus the current thread's id are deleted; files staged by other threads
     * stay listed. A file whose delete fails also stays listed and is retried on the next call.
     * The from label only appears in log messages.
     */
    private void removeFiles(String from) {
        if (this.files != null) {
            ArrayList<File> list;
            synchronized (this.files) {
                list = new ArrayList<>(this.files);
            }
            for (File file : list) {
                log.debug(() -> new StringBuilder("Attempting to remove [")
                        .append(file.getAbsolutePath()).append("]").toString());
                if (file.exists() && file.getName().contains(new StringBuilder(THREAD).append(Thread.currentThread().getId()).toString())) {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        log.debug(() -> new StringBuilder("Could not remove file [").append(file.getAbsolutePath())
                                .append("] from [").append(from).append("]").toString());
                    }
                    else {
                        synchronized (this.files) {
                            this.files.remove(file);
                        }
                        log.debug(() -> new StringBuilder("Removed [").append(file.getAbsolutePath()).append("]").toString());
                    }
                }
                else {
                    log.debug(() -> new StringBuilder("Could not cleanup [").append(file.getAbsolutePath())
                            .append("] because it did not exist.").toString());
                }
            }
        }
    }
}
