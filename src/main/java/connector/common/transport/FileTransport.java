package connector.common.transport;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * A way to fetch a file from a remote server (FTP, FTPS, SCP, SFTP). The connection options are
 * given as a map: "host", "port", "user", "password" and options of each transport.
 */
public interface FileTransport {

    /**
     * Opens the connection and signs in.
     * @return true when connected
     */
    @SuppressWarnings("rawtypes")
    boolean connect(Map options) throws Exception;

    /** Copies the remote file to the local path destination. */
    File downloadFile(String pathToFile, String destination) throws Exception;

    /** @return a stream over the remote file; call {@link #completeDownload()} once it is read */
    InputStream download(String pathToFile) throws Exception;

    /** Ends the current download. */
    boolean completeDownload();

    /** Closes the connection; errors are logged, not thrown. */
    void disconnect();
}
