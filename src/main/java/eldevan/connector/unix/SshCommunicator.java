package eldevan.connector.unix;

import connector.common.logging.ConnectorLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import eldevan.AuthenticationFailedException;
import eldevan.ConnectionFailedException;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.TimeoutException;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordUtils;
import net.schmizz.sshj.xfer.FileSystemFile;

/**
 * The UNIX connectors' SSH session (sshj): one interactive shell on a terminal, in which each
 * command runs after the other. The shell's prompt is set to a marker of its own, so the output
 * of a command is what comes between the command's echo and the next prompt. A command runs
 * under sudo (the "CmdPrefix" setting, "sudo" by default) while the sudo flag is on, and the
 * sudo password prompt is answered with "SudoUserPassword". A multi-part command (passwd) returns
 * its raw output as soon as the host waits for input (no output for "sshWaitTime" ms), so the
 * caller can answer each prompt with the next part, sudo's prompt included ("PasswdPrompts"). Files are fetched over SCP on the same
 * connection.
 */
public class SshCommunicator {

    private static ConnectorLogger log = ConnectorLogger.getLogger(SshCommunicator.class);

    /** The marker prompt; it is set in two quoted halves, so its echo does not look like it. */
    private static final String PROMPT = "SPT_PROMPT> ";
    private static final String SET_PROMPT = "PS1='SPT_''PROMPT> '";
    private static final Pattern SUDO_PROMPT = Pattern.compile("\\[sudo\\] password for [^:\\r\\n]*:\\s*$");
    private static final int DEFAULT_WAIT_TIME = 500;
    private static final int DEFAULT_LOGIN_TIMEOUT = 10000;
    private static final int COMMAND_TIMEOUT = 60000;

    private SSHClient client;
    private Session session;
    private Session.Shell shell;
    private InputStream in;
    private OutputStream out;

    private String host;
    private String prompt;
    private String command;
    private String commandPart;
    private String result;
    private boolean multiPart;
    private boolean lastPasswordPrompt;
    private boolean isSudoUser;
    private boolean sudoFlag = true;
    private String sudoCommand = "sudo";
    private String sudoPassword;
    private String privateKey;
    private String passphrase;
    private int waitTime = DEFAULT_WAIT_TIME;
    private int loginTimeout = DEFAULT_LOGIN_TIMEOUT;
    private final StringBuilder sessionOutput = new StringBuilder();
    private final List<String> passwords = new ArrayList<String>();

    public SshCommunicator() {
    }

    /** Takes the session settings from the configuration; an open session stays open. */
    public void init(ConnectorConfig config) {
        isSudoUser = config.getBoolean("IsSudoUser");
        sudoFlag = true;
        String prefix = config.getString("CmdPrefix");
        sudoCommand = (prefix == null || prefix.trim().isEmpty()) ? "sudo" : prefix.trim();
        sudoPassword = config.getString("SudoUserPassword");
        privateKey = config.getString("PrivateKeyFilePath");
        if (privateKey == null)
            privateKey = config.getString("privateKey");
        passphrase = config.getString("PassphraseForPrivateKey");
        waitTime = number(config.getString("sshWaitTime"), DEFAULT_WAIT_TIME);
        loginTimeout = number(config.getString("SSHLoginTimeout"), DEFAULT_LOGIN_TIMEOUT);
    }

    private static int number(String value, int defaultValue) {
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Connects and signs in. The account's own sign-in (userLogin: authenticate, a user changing
     * the own password) always uses the password; the service account uses the configured
     * private key when there is one.
     */
    public void sshLogin(String host, int port, String user, String password, boolean userLogin) {
        this.host = host;
        try {
            client = new SSHClient();
            client.addHostKeyVerifier(new PromiscuousVerifier());
            client.setConnectTimeout(loginTimeout);
            client.setTimeout(COMMAND_TIMEOUT);
            client.connect(host, port);
        } catch (IOException e) {
            sshLogoff();
            throw new ConnectionFailedException("Failed to connect to the host: " + host + ":" + port + ". " + e.getMessage(),
                    "Make sure the host is reachable and the SSH port is correct.", e);
        }
        try {
            if (!userLogin && privateKey != null && !privateKey.trim().isEmpty()) {
                KeyProvider keys = (passphrase == null || passphrase.isEmpty())
                        ? (new File(privateKey).isFile() ? client.loadKeys(privateKey) : client.loadKeys(privateKey, null, null))
                        : (new File(privateKey).isFile() ? client.loadKeys(privateKey, passphrase.toCharArray())
                                : client.loadKeys(privateKey, null, PasswordUtils.createOneOff(passphrase.toCharArray())));
                client.authPublickey(user, keys);
            } else {
                client.authPassword(user, password == null ? "" : password);
            }
        } catch (UserAuthException e) {
            sshLogoff();
            throw new AuthenticationFailedException("Authentication failed for the user '" + user + "' on the host: " + host
                    + ". " + e.getMessage(), "Make sure the user name and password are correct.", e);
        } catch (IOException e) {
            sshLogoff();
            throw new ConnectionFailedException("Failed to sign in to the host: " + host + ". " + e.getMessage(), null, e);
        }
    }

    /** Opens the interactive shell on a terminal and reads what it prints first. */
    public void sshShellStart() {
        try {
            session = client.startSession();
            session.allocatePTY("vt100", 512, 24, 0, 0, Collections.emptyMap());
            shell = session.startShell();
            in = shell.getInputStream();
            out = shell.getOutputStream();
            String banner = read(null, false, true);
            log.debug(() -> "Shell started on " + host + ": " + banner);
        } catch (IOException e) {
            throw new ConnectionFailedException("Failed to start the shell on the host: " + host + ". " + e.getMessage(), null, e);
        }
    }

    /** Sets the shell's prompt to the marker; each command's output then ends at it. */
    public void setShellPrompt() {
        prompt = null;
        send(SET_PROMPT);
        prompt = PROMPT;
        read(SET_PROMPT, false, false);
    }

    public String getPrompt() {
        return prompt;
    }

    public void resetPrompt() {
        prompt = null;
    }

    public String removeResultPrompt(String text) {
        return (text == null || prompt == null) ? text : text.replace(prompt, "");
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** The next part of a multi-part command (an answer to its prompt), sent instead of a command. */
    public void setCommandPart(String part) {
        this.commandPart = part;
    }

    public void setCommandMultiPart(boolean multiPart) {
        this.multiPart = multiPart;
        if (!multiPart)
            lastPasswordPrompt = false;
    }

    /** After the last answer the command has nothing more to ask: wait for it to end. */
    public void setLastPasswordPrompt(boolean lastPasswordPrompt) {
        this.lastPasswordPrompt = lastPasswordPrompt;
    }

    public void disableIsSudoUserFlag() {
        sudoFlag = false;
    }

    public void enableIsSudoUserFlag() {
        sudoFlag = true;
    }

    public String getSudoCommand() {
        return sudoCommand;
    }

    /** Secrets that a command carries; they are masked in the session output. */
    public void setPasswordList(List<String> list) {
        if (list != null)
            for (String p : list)
                if (p != null && !p.isEmpty())
                    passwords.add(p);
    }

    /**
     * Runs the command (or sends the pending part of a multi-part command) and returns its
     * output: without the echo of the command, the sudo prompt and the shell prompt, trimmed.
     * In multi-part mode it is returned as the host printed it after the echo, prompts included.
     */
    public String sshCommandExecute() {
        String sent;
        boolean secret = false;
        if (multiPart && commandPart != null) {
            sent = commandPart;
            commandPart = null;
            secret = true;
        } else {
            if (command == null)
                throw new ConnectorException("No command to execute on the host: " + host, null, null);
            sent = (isSudoUser && sudoFlag) ? sudoCommand + " " + command : command;
        }
        if (secret)
            sendSecret(sent);
        else
            send(sent);
        String raw = read(secret ? null : sent, multiPart && !lastPasswordPrompt, false);
        String cleaned = clean(raw, secret ? null : sent, !multiPart);
        result = multiPart ? cleaned : removeTrailingPrompt(cleaned).trim();
        return result;
    }

    public String getResult() {
        return result;
    }

    /** The exit status of the last command ("echo $?"), as text. */
    public String getShellExecutionStatus() {
        String sent = "echo $?";
        send(sent);
        return removeTrailingPrompt(clean(read(sent, false, false), sent, true)).trim();
    }

    public String getSessionOutput() {
        return mask(sessionOutput.toString());
    }

    /** Copies the remote file (relative to the home directory) to a local temporary file. */
    public File getFile(String remoteFile) {
        File local = null;
        try {
            local = File.createTempFile("unix", ".dump");
            local.deleteOnExit();
            client.newSCPFileTransfer().download(remoteFile, new FileSystemFile(local));
            return local;
        } catch (IOException e) {
            if (local != null)
                local.delete();
            throw new ConnectorException("Failed to copy the file '" + remoteFile + "' from the host: " + host + ". "
                    + e.getMessage(), "Make sure the user can read the file and SCP is available on the host.", e);
        }
    }

    public void sshShellStop() {
        try {
            if (shell != null)
                shell.close();
            if (session != null)
                session.close();
        } catch (IOException e) {
            log.debug(() -> "Closing the shell: " + e.getMessage());
        } finally {
            shell = null;
            session = null;
            in = null;
            out = null;
        }
    }

    public void sshLogoff() {
        try {
            if (client != null && client.isConnected())
                client.disconnect();
        } catch (IOException e) {
            log.debug(() -> "Disconnecting: " + e.getMessage());
        } finally {
            client = null;
        }
    }

    private void send(String text) {
        sessionOutput.append(text).append('\n');
        write(text);
    }

    private void sendSecret(String text) {
        sessionOutput.append("****\n");
        write(text);
    }

    private void write(String text) {
        if (out == null)
            throw new ConnectionFailedException("No shell is open on the host: " + host, null, null);
        try {
            out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new ConnectionFailedException("Failed to send the command to the host: " + host + ". " + e.getMessage(), null, e);
        }
    }

    /**
     * Reads until the output ends with the prompt, answering sudo's password prompt on the way
     * (not in multi-part mode, where the caller answers it). With untilQuiet it also stops once
     * the command has printed more than the echo of what was sent and nothing more arrives for
     * the wait time;
     * with anyQuiet, or before the prompt is known, once anything has come and then nothing more.
     */
    private String read(String sent, boolean untilQuiet, boolean anyQuiet) {
        StringBuilder buf = new StringBuilder();
        byte[] chunk = new byte[8192];
        long start = System.currentTimeMillis();
        long lastData = start;
        boolean sudoAnswered = false;
        try {
            while (true) {
                int n = in.available();
                if (n > 0) {
                    int r = in.read(chunk, 0, Math.min(n, chunk.length));
                    if (r < 0)
                        break;
                    buf.append(new String(chunk, 0, r, StandardCharsets.UTF_8));
                    lastData = System.currentTimeMillis();
                    if (prompt != null && buf.toString().endsWith(prompt))
                        break;
                    if (!multiPart && !sudoAnswered && SUDO_PROMPT.matcher(buf).find()) {
                        sudoAnswered = true;
                        sendSecret(sudoPassword == null ? "" : sudoPassword);
                    }
                    continue;
                }
                if (n < 0 || !shell.isOpen())
                    break;
                long now = System.currentTimeMillis();
                if (now - lastData >= waitTime && buf.length() > 0
                        && (anyQuiet || prompt == null || (untilQuiet && !clean(buf.toString(), sent, false).trim().isEmpty())))
                    break;
                if (now - start >= COMMAND_TIMEOUT)
                    throw new TimeoutException("The host: " + host + " did not answer within " + COMMAND_TIMEOUT
                            + " ms. Output: " + mask(buf.toString()), null, null);
                Thread.sleep(2);
            }
        } catch (IOException e) {
            throw new ConnectionFailedException("Failed to read from the host: " + host + ". " + e.getMessage(), null, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectorException("Interrupted while reading from the host: " + host, null, e);
        }
        sessionOutput.append(buf);
        return buf.toString();
    }

    /** Drops the echo of the sent command and, with stripSudo, the lines of sudo's password prompt. */
    private String clean(String raw, String sent, boolean stripSudo) {
        String text = raw;
        if (sent != null) {
            int nl = text.indexOf('\n');
            String first = (nl < 0 ? text : text.substring(0, nl)).trim();
            if (first.equals(sent.trim()))
                text = (nl < 0) ? "" : text.substring(nl + 1);
        }
        return !stripSudo ? text : text.replaceAll("\\[sudo\\] password for [^:\\r\\n]*:[^\\n]*(\\n|$)", "");
    }

    private String removeTrailingPrompt(String text) {
        return (prompt != null && text.endsWith(prompt)) ? text.substring(0, text.length() - prompt.length()) : text;
    }

    private String mask(String text) {
        for (String p : passwords)
            text = text.replace(p, "****");
        return text;
    }
}
