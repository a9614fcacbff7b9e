// Stand-in for the Lotus Domino Java API (lotus.domino, in no registry): a date and time, made from
// a text (only "Today" and "Now" are read: the start of today and the present moment).
package lotus.domino;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTime {

    private LocalDateTime time;

    DateTime(String text) throws NotesException {
        if ("Today".equalsIgnoreCase(text))
            time = LocalDate.now().atStartOfDay();
        else if ("Now".equalsIgnoreCase(text))
            time = LocalDateTime.now();
        else
            throw new NotesException(4055, "Cannot convert text to a date/time: " + text);
    }

    public void setNow() throws NotesException {
        time = LocalDateTime.now();
    }

    public void adjustYear(int n) throws NotesException {
        time = time.plusYears(n);
    }

    /** yyyyMMddHHmmss, as it travels to the server. */
    String text() {
        return time.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }
}
