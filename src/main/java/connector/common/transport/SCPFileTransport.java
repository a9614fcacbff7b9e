/*
 * Fetches remote files over SCP with an sshj client that connect must set up before any download.
 * Connect reads the timeout, host and port from the options, loads the known hosts and signs in by
 * key or password; any failure there disconnects and rethrows. download copies to a temp file and
 * returns a stream over it, and both are tracked in two lists guarded by this object's monitor.
 * completeDownload and disconnect close every tracked stream and delete every tracked file, so one
 * completeDownload ends all open downloads.
 */
package connector.common.transport;

import connector.common.logging.ConnectorLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.xfer.FileSystemFile;

/**
 * File transport over SCP using the sshj client. Host keys are verified against the known hosts
 * of the current user. A private key (option "privateKey" or "PrivateKeyFilePath", a key file or
 * the key text, with "PassphraseForPrivateKey") is used when given, otherwise the password.
 */
public class SCPFileTransport implements FileTransport {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SCPFileTransport.class);

    /**
     * Port used when the options have no "port"; kept as text because the option is read as a
     * String and parsed only when connecting.
     */
    private static final String SCP_PORT = "22";
    private static final String ATTR_SSH_LOGIN_TIMEOUT = "SSHLoginTimeout";
    private static final String ATTR_PASSPHRASE_PRIVATE_KEY = "PassphraseForPrivateKey";
    private static final String ATTR_PRIVATE_KEY_FILE_PATH = "PrivateKeyFilePath";
    private static final String ATTR_PRIVATE_KEY = "privateKey";

    /**
     * Null until connect; validateSession requires it to be connected and authenticated before any
     * copy.
     */
    private SSHClient sshClient;
    private String server;

    /** Local copies handed out by download, with their open streams; removed by completeDownload. */
    private final List<File> files = new ArrayList<>();
    /**
     * Each stream reads one temp file in files; all streams are closed before their files are
     * deleted.
     */
    private final List<InputStream> streams = new ArrayList<>();

    public SCPFileTransport() {
    }

    @Override
    public boolean connect(@SuppressWarnings("rawtypes") Map options) throws Exception {
        try {
            // Connect timeout in milliseconds; a non-numeric "SSHLoginTimeout" such as "10s" logs
            // a warning and keeps 1000.
            int timeout = 1000;
            Object timeoutOption = options.get(ATTR_SSH_LOGIN_TIMEOUT);
            if (timeoutOption != null) {
                try {
                    timeout = Integer.parseInt(timeoutOption.toString().trim());
                } catch (NumberFormatException e) {
                    log.warn(() -> "The 'SSHLoginTimeout' provided is incorrect. " + e.getMessage() + ". Defaulting it to 1000ms.");
                }
            }
            server = (String) options.get("host");
            String port = (String) options.get("port");
            if (port == null) {
                port = SCP_PORT;
            }
            // A copy that is never reassigned, because the lambda below cannot capture port after
            // it was reassigned.
            String finalPort = port;
            log.debug(() -> "Connecting to the server " + server + ":" + finalPort + " for SCP");
            sshClient = new SSHClient();
            sshClient.loadKnownHosts();
            sshClient.setConnectTimeout(timeout);
            // A non-numeric port throws NumberFormatException here, which the catch below wraps
            // like any other connect failure.
            sshClient.connect(server, Integer.parseInt(port));
            authenticate(options);
            return sshClient.isAuthenticated();
        } catch (Exception e) {
            // Closes a client that got connected but failed to sign in, so a failed connect leaves
            // no open session.
            disconnect();
            throw new Exception("Error connecting the SCP client: " + e, e);
        }
    }

    private void authenticate(@SuppressWarnings("rawtypes") Map options) throws IOException {
        String user = (String) options.get("user");
        String password = (String) options.get("password");
        String key = (String) options.get(ATTR_PRIVATE_KEY_FILE_PATH);
        if (key == null) {
            key = (String) options.get(ATTR_PRIVATE_KEY);
        }
        // A blank key value falls back to password sign-in; "PrivateKeyFilePath" wins when both
        // key options are set.
        if (key != null && !key.trim().isEmpty()) {
            String passphrase = (String) options.get(ATTR_PASSPHRASE_PRIVATE_KEY);
            // No finder for a missing or empty passphrase, so the key is loaded as unencrypted.
            PasswordFinder finder = passphrase == null || passphrase.isEmpty()
                    ? null : PasswordUtils.createOneOff(passphrase.toCharArray());
            KeyProvider keys;
            // An existing file path is loaded as a key file; any other value is parsed as the key
            // text itself, with no public key.
            if (new File(key).isFile()) {
                keys = finder == null ? sshClient.loadKeys(key) : sshClient.loadKeys(key, finder);
            } else {
                keys = sshClient.loadKeys(key, null, finder);
            }
            log.debug(() -> "Authenticating with public key");
            sshClient.authPublickey(user, keys);
        } else {
            log.debug(() -> "Authenticating with password");
            sshClient.authPassword(user, password == null ? "" : password);
        }
    }

    @Override
    public File downloadFile(String pathToFile, String destination) throws Exception {
        validateSession();
        File target = new File(destination);
        log.debug(() -> "Copying [" + pathToFile + "] to [" + target.getAbsolutePath() + "]");
        sshClient.newSCPFileTransfer().download(pathToFile, new FileSystemFile(target));
        // A transfer that left no local file becomes an error instead of a path to nothing.
        if (!target.exists()) {
            throw new Exception("Unable to download file " + pathToFile + " using scp.");
        }
        return target;
    }

    @Override
    public InputStream download(String pathToFile) throws Exception {
        validateSession();
        // The remote name becomes the temp file's suffix, e.g. "/data/users.csv" gives a name
        // ending in "users.csv".
        File local = File.createTempFile("scp", new File(pathToFile).getName());
        synchronized (this) {
            // Registered before the copy, so a failed download still leaves the temp file for
            // completeDownload or disconnect to delete.
            files.add(local);
        }
        downloadFile(pathToFile, local.getAbsolutePath());
        InputStream stream = new BufferedInputStream(new FileInputStream(local));
        synchronized (this) {
            streams.add(stream);
        }
        return stream;
    }

    @Override
    public boolean completeDownload() {
        removeFiles();
        // Always true; files that could not be deleted stay listed and are retried on the next
        // call.
        return true;
    }

    @Override
    public void disconnect() {
        try {
            if (sshClient != null && sshClient.isConnected()) {
                log.debug(() -> "Closing the SCP session to the host: " + server);
                sshClient.disconnect();
            }
        } catch (IOException e) {
            log.error(() -> "Exception while disconnecting scp.", e);
        } finally {
            // In finally, so temp copies are cleared even when closing the session throws.
            removeFiles();
        }
    }

    private void validateSession() throws Exception {
        if (sshClient == null || !sshClient.isConnected() || !sshClient.isAuthenticated()) {
            throw new Exception("SCP session is not established.");
        }
    }

    private synchronized void removeFiles() {
        for (InputStream stream : streams) {
            try {
                stream.close();
            } catch (IOException e) {
                log.debug(() -> "Could not close a downloaded stream: " + e);
            }
        }
        streams.clear();
        // Loops over a copy because entries are removed from files inside the loop; a file already
        // gone counts as removed.
        for (File file : new ArrayList<>(files)) {
            if (!file.exists() || file.delete()) {
                files.remove(file);
            } else {
                log.debug(() -> "Could not remove [" + file.getAbsolutePath() + "]");
            }
        }
    }
}
