// Stand-in for the SM agent server (the connector gateway the SM connector talks to; not in this repo):
// a TCP server on 127.0.0.1 that reads the connector's frames ("a " + 8 hex digits of length + body,
// the body's 33-character header in EBCDIC and the data after it encrypted with the DES key file when
// the header's encryption flag is E or T), using the project's own SMEncrypt for its side, and answers
// over an in-memory administrator and user store seeded from stubs/data/sm/store.properties:
// start service (RS -> CC with the agent version), keyword registration (AR -> AR), the administrator's
// sign-on (UT: a wrong password is refused with an error reply), one user's record (IA, with its
// name and groups as additional keywords), adding a user (AA, name from the USER_NAME keyword), changing a user's status, password or
// default group or name (UA/PA), connecting a user to a group and removing the connection (AC/DC, answered with the user's record),
// deleting a user (DA), gateway details (CG) and end of transaction (FF, no reply).
package targets.sm;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import branobex.connector.sm.ENC_SYNC_DTLS_rec_typ;
import branobex.connector.sm.SMEncrypt;

public class SmAgent implements AutoCloseable {

    final String charset;
    final String keyFile;
    final Properties seed = new Properties();
    /** Administrator id -> password. */
    final Map<String, String> admins = new ConcurrentHashMap<>();
    /** User id -> name|default group|status|groups|password. */
    public final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** Registered keywords per schema message, as the handshake sent them. */
    final Map<String, String> keywords = new LinkedHashMap<>();
    private final ServerSocket server;

    public SmAgent(int port, String seedFile, String keyFile, String charset) throws IOException {
        this.charset = charset;
        this.keyFile = keyFile;
        try (InputStream in = new FileInputStream(seedFile)) {
            seed.load(in);
        }
        admins.put(seed.getProperty("admin"), seed.getProperty("admin.password"));
        for (String name : seed.stringPropertyNames()) {
            if (name.startsWith("user.")) {
                users.put(name.substring(5), java.util.Arrays.copyOf(seed.getProperty(name).split("\\|", -1), 5));
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "sm-agent");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "sm-agent-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                byte[] head = new byte[10];
                try {
                    in.readFully(head);
                } catch (IOException eof) {
                    return;
                }
                int len = Integer.parseInt(new String(head, 2, 8, StandardCharsets.US_ASCII), 16);
                byte[] body = new byte[len];
                in.readFully(body);
                String header = new String(body, 0, 33, charset);
                char enc = header.charAt(30);
                byte[] data = new byte[len - 33];
                System.arraycopy(body, 33, data, 0, data.length);
                String siid = header.substring(1, 10);
                if (enc != '-' && data.length > 0) {
                    data = crypt(false, siid, enc, data);
                }
                String reply = answer(header, new String(data, charset));
                if (reply != null) {
                    out.write(frame(header, enc, siid, reply));
                    out.flush();
                }
            }
        } catch (Exception e) {
            System.err.println("sm agent: " + e);
        }
    }

    /** The reply's data for a request, with its 2-character message type first; null for none. */
    String answer(String header, String data) {
        String type = header.substring(31, 33);
        switch (type) {
            case "RS":
                return "CC" + data + "AGENTV:4.0.1.0";
            case "AR":
                keywords.put(header.substring(1, 16), data);
                return "AR" + data;
            case "UT": {
                // "001", message length (4), transaction and action ids, then admin and password (3-hex-digit lengths)
                int i = 3 + 4 + 4 + 4;
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                String admin = data.substring(i + 3, i + 3 + n);
                i += 3 + n;
                n = Integer.parseInt(data.substring(i, i + 3), 16);
                String password = data.substring(i + 3, i + 3 + n);
                if (!password.equals(admins.get(admin))) {
                    return "ER" + "000000000000" + "Sign-on of " + admin + " refused: password is not valid";
                }
                String ok = "Administrator " + admin + " signed on";
                return "UT" + "001" + hex(ok.length() + 24, 4) + "0000" + "UT01" + "000" + "000" + hex(ok.length(), 3) + ok + "000";
            }
            case "IA": {
                // "001", message length, transaction and action ids, then the user id (3-hex-digit length)
                int i = 3 + 4 + 4 + 4;
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                return "IA" + record(data.substring(i + 3, i + 3 + n));
            }
            case "AA":
            case "UA":
            case "PA": {
                // the user id, then owner, default group, password, password life, status, user admin and
                // "remove default group", each with a 3-hex-digit length; a value of "3" leaves it unchanged
                List<String> f = new ArrayList<>();
                int i = 3 + 4 + 4 + 4;
                for (int k = 0; k < 8; k++) {
                    int n = Integer.parseInt(data.substring(i, i + 3), 16);
                    f.add(data.substring(i + 3, i + 3 + n));
                    i += 3 + n;
                }
                if (type.equals("AA") && users.containsKey(f.get(0))) {
                    String msg = "User " + f.get(0) + " already exists";
                    return "AA" + "001" + hex(msg.length() + 28, 4) + "0000" + "0503" + "030" + "000" + hex(msg.length(), 3) + msg + "000" + "3";
                }
                // the additional keywords: marker (2), key length (2 hex digits), key, value length (4), value
                String name = null;
                int count = i + 3 <= data.length() ? Integer.parseInt(data.substring(i, i + 3), 16) : 0;
                i += 3;
                for (int k = 0; k < count; k++) {
                    int kl = Integer.parseInt(data.substring(i + 2, i + 4), 16);
                    String key = data.substring(i + 4, i + 4 + kl);
                    i += 4 + kl;
                    int vl = Integer.parseInt(data.substring(i, i + 4), 16);
                    if (key.equals("USER_NAME")) {
                        name = data.substring(i + 4, i + 4 + vl);
                    }
                    i += 4 + vl;
                }
                if (type.equals("AA")) {
                    users.put(f.get(0), new String[] {"", "", "0", "", ""});
                }
                String[] u = users.get(f.get(0));
                if (u != null) {
                    if (!f.get(2).equals("3") && !f.get(2).isEmpty()) {
                        u[1] = f.get(2);
                    }
                    if (!f.get(3).equals("3")) {
                        u[4] = f.get(3);
                    }
                    if (name != null) {
                        u[0] = name;
                    }
                    if (f.get(5).equals("1") || f.get(5).equals("2")) {
                        u[2] = f.get(5).equals("1") ? "1" : "0";    // 1 revokes, 2 resumes
                    }
                }
                return header.substring(31, 33) + record(f.get(0));
            }
            case "AC":
            case "DC": {
                // "001", message length, transaction id, then the group and the user (3-hex-digit lengths)
                int i = 3 + 4 + 4 + 4;
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                String group = data.substring(i + 3, i + 3 + n);
                i += 3 + n;
                n = Integer.parseInt(data.substring(i, i + 3), 16);
                String id = data.substring(i + 3, i + 3 + n);
                String[] u = users.get(id);
                if (u != null) {
                    List<String> groups = new ArrayList<>(java.util.Arrays.asList(u[3].isEmpty() ? new String[0] : u[3].split(",")));
                    groups.remove(group);
                    if (type.equals("AC")) {
                        groups.add(group);
                    }
                    u[3] = String.join(",", groups);
                }
                return type + record(id);
            }
            case "DA": {
                int i = 3 + 4 + 4 + 4;
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                String id = data.substring(i + 3, i + 3 + n);
                String rec = users.remove(id) != null ? "000" + "000" + "000" + "000" + "2"
                        : "030" + "000" + hex(("User " + id + " not found").length(), 3) + "User " + id + " not found" + "000" + "3";
                return "DA" + "001" + hex(rec.length() + 12, 4) + "0000" + "0503" + rec;
            }
            case "CG":
                return "CG" + "MF Agent Version=4.0.0.0";
            default:
                return null;
        }
    }

    /** The answer to a user request: return codes, messages and the user's record (status 1), or 2 when none. */
    String record(String id) {
        String[] u = users.get(id);
        StringBuilder rec = new StringBuilder("000" + "000" + "000" + "000");
        if (u == null) {
            rec.append('2');
        } else {
            rec.append('1');
            for (String field : new String[] {id, seed.getProperty("admin"), u[1], "", "", u[2], "", ""}) {
                rec.append(hex(field.length(), 3)).append(field);
            }
            String groups = u[3].replace(',', (char) 0x01);
            rec.append(hex(2, 3));
            rec.append("1A").append(hex(9, 2)).append("USER_NAME").append(hex(u[0].length(), 4)).append(u[0]);
            rec.append("1B").append(hex(6, 2)).append("groups").append(hex(groups.length(), 4)).append(groups);
        }
        return "001" + hex(rec.length() + 12, 4) + "0000" + "0503" + rec;
    }

    private byte[] frame(String reqHeader, char enc, String siid, String reply) throws Exception {
        String header = "T" + siid + reqHeader.substring(10, 29) + "T" + enc + reply.substring(0, 2);
        byte[] data = reply.substring(2).getBytes(charset);
        if (enc != '-' && data.length > 0) {
            data = crypt(true, siid, enc, data);
        }
        byte[] h = header.getBytes(charset);
        byte[] body = new byte[h.length + data.length];
        System.arraycopy(h, 0, body, 0, h.length);
        System.arraycopy(data, 0, body, h.length, data.length);
        byte[] lenField = ("a " + hex(body.length, 8)).getBytes(StandardCharsets.US_ASCII);
        byte[] all = new byte[10 + body.length];
        System.arraycopy(lenField, 0, all, 0, 10);
        System.arraycopy(body, 0, all, 10, body.length);
        return all;
    }

    /** Encrypts or decrypts with the key the project's SMEncrypt picks for the SIID (E: DES, T: triple DES). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private byte[] crypt(boolean encrypt, String siid, char enc, byte[] data) throws Exception {
        SMEncrypt smEncrypt = new SMEncrypt(keyFile);
        ENC_SYNC_DTLS_rec_typ key = smEncrypt.getKeyFromMap(siid, smEncrypt.getDesKeyListFromMap(keyFile), charset);
        Class algs = Class.forName("branobex.connector.sm.EncConstants$ENC_ENCR_ALGRTM");
        Object alg = Enum.valueOf(algs, enc == 'T' ? "ENC_TDES" : "ENC_DES");
        Method m = SMEncrypt.class.getMethod(encrypt ? "EncryptString" : "DecryptString", byte[].class, ENC_SYNC_DTLS_rec_typ.class, algs);
        return (byte[]) m.invoke(smEncrypt, data, key, alg);
    }

    static String hex(int n, int width) {
        String s = Integer.toHexString(n).toUpperCase();
        while (s.length() < width) {
            s = "0" + s;
        }
        return s;
    }

    /** Arguments: port [seed file [key file [charset]]]. */
    public static void main(String[] args) throws Exception {
        SmAgent agent = new SmAgent(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : "stubs/data/sm/store.properties",
                args.length > 2 ? args[2] : "stubs/data/sm/deskeys.txt",
                args.length > 3 ? args[3] : "IBM1047");
        System.out.println("SM agent stand-in on 127.0.0.1:" + agent.getPort());
        Thread.currentThread().join();
    }
}
