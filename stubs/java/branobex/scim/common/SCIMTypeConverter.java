// Stand-in for the host's SCIM library (not in this repo, no registry serves it): the text forms of
// SCIM's typed values.
package branobex.scim.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SCIMTypeConverter {

    private SCIMTypeConverter() {
    }

    /** A dateTime value as SCIM writes it (xsd:dateTime in UTC), e.g. 2024-05-01T08:30:00Z. */
    public static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }
}
