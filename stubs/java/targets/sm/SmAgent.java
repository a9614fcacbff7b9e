// Stand-in for the SM agent server (the connector gateway the SM connector talks to; not in this repo):
// a TCP server on 127.0.0.1 that reads the connector's frames ("a " + 8 hex digits of length + body,
// the body's 33-character header in EBCDIC and the data after it encrypted with the DES key file when
// the header's encryption flag is E or T), using the project's own SMEncrypt for its side, and answers
// over an in-memory administrator, user and group store seeded from stubs/data/sm/store.properties:
// start service (RS -> CC with the agent version), keyword registration (AR -> AR), the administrator's
// sign-on (UT: a wrong password is refused with an error reply), one user's record (IA, with its
// name and groups as additional keywords), one group's record (IB, with its description), adding a user (AA, name from the USER_NAME keyword, connected to its default group, which must exist), changing a user's status, password or
// default group or name (UA/PA; an unknown user is refused), connecting a user to a group and removing the connection (AC/DC, answered with the user's record; an unknown user or group is refused),
// deleting a user (DA), a user's group connections (IC), gateway details (CG) and end of transaction (FF, no reply).
// The download (service D): a first PS request names what to download (4 users, 3 groups) and is answered CC,
// AY sets a user scope (user ids starting with one of its prefixes; a prefix longer than a user id, 8
// characters, is refused with an error reply), the second PS starts it: blocks of packets (AA users, AB groups; up to 2 records
// a packet, 2 packets a block, the last packet of a block marked T), each block sent once the connector
// confirms the one before (CC), then PF; a PF from the connector ends it early.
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
    /** Group id -> owner|superior group|description. */
    public final Map<String, String[]> groups = new ConcurrentHashMap<>();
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
            } else if (name.startsWith("group.")) {
                groups.put(name.substring(6), seed.getProperty(name).split("\\|", -1));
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
            Map<String, Download> downloads = new LinkedHashMap<>();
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
                String type = header.substring(31, 33);
                List<String> replies = new ArrayList<>();
                if (header.charAt(0) == 'D' && "PS AY CC PF FF".contains(type)) {
                    replies = download(downloads, siid, type, new String(data, charset));
                } else {
                    String reply = answer(header, new String(data, charset));
                    if (reply != null) {
                        replies.add("T" + reply);
                    }
                }
                for (String reply : replies) {
                    out.write(frame(header, enc, siid, reply.charAt(0), reply.substring(1)));
                }
                out.flush();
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
            case "IB": {
                // one group: "001", message length, transaction and action ids, then the group id (3-hex-digit
                // length); answered as IA, with the group's record (status 1) or 2 when there is none
                int i = 3 + 4 + 4 + 4;
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                String id = data.substring(i + 3, i + 3 + n);
                String rec = "000" + "000" + "000" + "000" + (groups.containsKey(id) ? "1" + groupFields(id) : "2");
                return "IB" + "001" + hex(rec.length() + 12, 4) + "0000" + "0503" + rec;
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
                    return refused("AA", "User " + f.get(0) + " already exists");
                }
                if (!f.get(2).equals("3") && !f.get(2).isEmpty() && !groups.containsKey(f.get(2))) {
                    return refused(type, "Group " + f.get(2) + " not found");
                }
                if (!type.equals("AA") && !users.containsKey(f.get(0))) {
                    return refused(type, "User " + f.get(0) + " not found");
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
                    if (type.equals("AA")) {
                        u[3] = u[1];    // a new user is connected to its default group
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
                if (u == null || !groups.containsKey(group)) {
                    return refused(type, (u == null ? "User " + id : "Group " + group) + " not found");
                }
                List<String> connected = new ArrayList<>(java.util.Arrays.asList(u[3].isEmpty() ? new String[0] : u[3].split(",")));
                connected.remove(group);
                if (type.equals("AC")) {
                    connected.add(group);
                }
                u[3] = String.join(",", connected);
                return type + record(id);
            }
            case "IC": {
                // "001", message length, transaction and action ids, the group (empty) and the user (3-hex-digit
                // lengths); answered with one connection a group: user, owned profile and owner flags, default group
                int i = 3 + 4 + 4 + 4;
                i += 3 + Integer.parseInt(data.substring(i, i + 3), 16);
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                String id = data.substring(i + 3, i + 3 + n);
                String[] u = users.get(id);
                List<String> connections = u == null || u[3].isEmpty() ? List.of() : java.util.Arrays.asList(u[3].split(","));
                StringBuilder rec = new StringBuilder();
                for (String g : connections) {
                    String c = "0000" + "0000" + "000" + "000" + "000" + "000" + "1" + hex(g.length(), 3) + g + hex(id.length(), 3) + id
                            + "000" + "0" + "000" + "0" + hex(u[1].length(), 3) + u[1] + "000";
                    rec.append(hex(c.length() + 4, 4)).append(c);
                }
                return "IC" + hex(connections.size(), 3) + rec;
            }
            case "DA": {
                int i = 3 + 4 + 4 + 4;
                int n = Integer.parseInt(data.substring(i, i + 3), 16);
                String id = data.substring(i + 3, i + 3 + n);
                if (users.remove(id) == null) {
                    return refused("DA", "User " + id + " not found");
                }
                String rec = "000" + "000" + "000" + "000" + "2";
                return "DA" + "001" + hex(rec.length() + 12, 4) + "0000" + "0503" + rec;
            }
            case "CG":
                return "CG" + "MF Agent Version=4.0.0.0";
            default:
                return null;
        }
    }

    /** A refused user request: return codes 0, 3 and 0, the agent's message and status 3. */
    static String refused(String type, String msg) {
        String rec = "030" + "000" + hex(msg.length(), 3) + msg + "000" + "3";
        return type + "001" + hex(rec.length() + 12, 4) + "0000" + "0503" + rec;
    }

    /** The answer to a user request: return codes, messages and the user's record (status 1), or 2 when none. */
    String record(String id) {
        String[] u = users.get(id);
        StringBuilder rec = new StringBuilder("000" + "000" + "000" + "000");
        if (u == null) {
            rec.append('2');
        } else {
            rec.append('1').append(userFields(id));
        }
        return "001" + hex(rec.length() + 12, 4) + "0000" + "0503" + rec;
    }

    /** A user's fields: id, owner, default group, password (never shown), password life, status, user admin,
     *  "remove default group", then the additional keywords USER_NAME and groups (separated by 0x01). */
    String userFields(String id) {
        String[] u = users.get(id);
        StringBuilder rec = new StringBuilder();
        for (String field : new String[] {id, seed.getProperty("admin"), u[1], "", "", u[2], "", ""}) {
            rec.append(hex(field.length(), 3)).append(field);
        }
        String groups = u[3].replace(',', (char) 0x01);
        rec.append(hex(2, 3));
        rec.append("1A").append(hex(9, 2)).append("USER_NAME").append(hex(u[0].length(), 4)).append(u[0]);
        rec.append("1B").append(hex(6, 2)).append("groups").append(hex(groups.length(), 4)).append(groups);
        return rec.toString();
    }

    /** A group's fields: id, owner, superior group, then the additional keyword DESCRIPTION. */
    String groupFields(String id) {
        String[] g = groups.get(id);
        return hex(id.length(), 3) + id + hex(g[0].length(), 3) + g[0] + hex(g[1].length(), 3) + g[1]
                + hex(1, 3) + "1A" + hex(11, 2) + "DESCRIPTION" + hex(g[2].length(), 4) + g[2];
    }

    /** A download of one connection: what it sends (4 users, 3 groups), its user scope and the blocks still to send. */
    static class Download {
        char kind;
        final List<String> scope = new ArrayList<>();
        java.util.Deque<List<String>> blocks;
    }

    /**
     * The replies to a download request, each its last-packet flag (T, or a blank when more packets of
     * the block follow), message type and data; none to FF.
     */
    List<String> download(Map<String, Download> downloads, String siid, String type, String data) {
        Download d = downloads.get(siid);
        List<String> none = new ArrayList<>();
        switch (type) {
            case "PS":
                if (d == null) {
                    // "12", zeros, 1 (2 with a user scope), then what: 3 groups, 4 users (with their groups)
                    d = new Download();
                    d.kind = data.charAt(15);
                    downloads.put(siid, d);
                    return List.of("TCC");
                }
                d.blocks = blocks(d);
                return next(downloads, siid);
            case "AY": {
                // count (3), then each: length (4), "000000001", prefix length (3), prefix
                int i = 3;
                for (int k = Integer.parseInt(data.substring(0, 3), 16); k > 0; k--) {
                    int n = Integer.parseInt(data.substring(i + 13, i + 16), 16);
                    String prefix = data.substring(i + 16, i + 16 + n);
                    if (prefix.length() > 8) {
                        return List.of("TER" + "000000000000" + "User scope " + prefix + " is longer than a user id (8)");
                    }
                    if (d != null) {
                        d.scope.add(prefix);
                    }
                    i += Integer.parseInt(data.substring(i, i + 4), 16);
                }
                return List.of("TCC");
            }
            case "CC":
                return d != null && d.blocks != null ? next(downloads, siid) : none;
            case "PF":
                downloads.remove(siid);
                return List.of("TPF");
            default:
                downloads.remove(siid);
                return none;
        }
    }

    /** The next block of a download, or its end (PF) when none is left. */
    private List<String> next(Map<String, Download> downloads, String siid) {
        List<String> block = downloads.get(siid).blocks.poll();
        if (block == null) {
            downloads.remove(siid);
            return List.of("TPF");
        }
        return block;
    }

    /** The records of a download (by id, users within the scope), 2 a packet, 2 packets a block. */
    private java.util.Deque<List<String>> blocks(Download d) {
        List<String> records = new ArrayList<>();
        String type = d.kind == '3' ? "AB" : "AA";
        if (d.kind == '3') {
            for (String id : new java.util.TreeSet<>(groups.keySet())) {
                records.add(entity(groupFields(id)));
            }
        } else if (d.kind == '4') {
            for (String id : new java.util.TreeSet<>(users.keySet())) {
                if (d.scope.isEmpty() || d.scope.stream().anyMatch(id::startsWith)) {
                    records.add(entity(userFields(id)));
                }
            }
        }
        java.util.Deque<List<String>> blocks = new java.util.ArrayDeque<>();
        for (int r = 0; r < records.size(); r += 4) {
            List<String> block = new ArrayList<>();
            for (int p = r; p < Math.min(r + 4, records.size()); p += 2) {
                List<String> packet = records.subList(p, Math.min(p + 2, records.size()));
                boolean last = p + 2 >= Math.min(r + 4, records.size());
                block.add((last ? "T" : " ") + type + hex(packet.size(), 3) + String.join("", packet));
            }
            blocks.add(block);
        }
        return blocks;
    }

    /** A record of a download: its length (4), transaction and action ids, return codes, "1" (found) and its fields. */
    static String entity(String fields) {
        return hex(fields.length() + 25, 4) + "0000" + "0000" + "000" + "000" + "000" + "000" + "1" + fields;
    }

    private byte[] frame(String reqHeader, char enc, String siid, char last, String reply) throws Exception {
        String header = "T" + siid + reqHeader.substring(10, 29) + last + enc + reply.substring(0, 2);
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
