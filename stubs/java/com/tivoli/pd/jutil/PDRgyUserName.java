// Stand-in for the Access Manager Java runtime (com.tivoli.pd.jutil, in no registry): a user's names in
// the user registry (distinguished name, common name, surname).
package com.tivoli.pd.jutil;

public class PDRgyUserName {

    private final String rgyName;
    private final String firstName;
    private final String lastName;

    public PDRgyUserName(String rgyName, String firstName, String lastName) {
        this.rgyName = rgyName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getRgyName() {
        return rgyName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
