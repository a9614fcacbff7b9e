/*
 * Holds a base DN and a search filter as an immutable-by-use pair, with value equality and hashing
 * over both fields so equal pairs match as map keys or set members.
 */
package branobex.connector.activedirectory;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class MembershipSearch {
    private String _baseDN;
    private String _filter;

    public MembershipSearch(String baseDN, String filter) {
        _baseDN = baseDN;
        _filter = filter;
    }

    public String getBaseDN() {
        return _baseDN;
    }

    public String getFilter() {
        return _filter;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails this instanceof test, so equals returns false for null.
        if(!(obj instanceof MembershipSearch))
            return false;

        MembershipSearch other = (MembershipSearch)obj;

        return new EqualsBuilder()
                .append(_baseDN, other._baseDN)
                .append(_filter, other._filter)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(_baseDN)
                .append(_filter)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Joins the two fields with a pipe, so base "dc=a" and filter "(cn=b)" print as
        // "dc=a|(cn=b)".
        return _baseDN + "|" + _filter;
    }

}
