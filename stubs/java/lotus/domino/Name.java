// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): a hierarchical Notes name,
// read in either form: canonical ("CN=Ada Lovelace/OU=Eng/O=Acme") or abbreviated
// ("Ada Lovelace/Eng/Acme", whose first part is the common name, last the organization and the
// ones between organizational units). A name of one part is flat and stays as it is.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

public class Name {

    private final List<String> labels = new ArrayList<>();
    private final List<String> parts = new ArrayList<>();

    Name(String name) {
        String[] split = name.trim().split("/");
        for (int i = 0; i < split.length; i++) {
            String part = split[i].trim();
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().matches("[A-Za-z]{1,2}")) {
                labels.add(part.substring(0, eq).trim().toUpperCase());
                parts.add(part.substring(eq + 1).trim());
            } else {
                labels.add(split.length == 1 ? "" : i == 0 ? "CN" : i == split.length - 1 ? "O" : "OU");
                parts.add(part);
            }
        }
    }

    public String getCanonical() throws NotesException {
        return canonical();
    }

    public String getAbbreviated() throws NotesException {
        return abbreviated();
    }

    String canonical() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0)
                sb.append('/');
            if (!labels.get(i).isEmpty())
                sb.append(labels.get(i)).append('=');
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    String abbreviated() {
        return String.join("/", parts);
    }
}
