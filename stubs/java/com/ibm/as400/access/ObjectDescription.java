// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.text.SimpleDateFormat;
import java.util.Date;

import targets.ibmi.IBMiSystem;

/**
 * A library object. The stand-in system holds user profiles only (library QSYS, type USRPRF);
 * values: 304 creation date, 305 change date, 405 created by user, 601 last used date.
 */
public class ObjectDescription {
    private final AS400 system;
    private final String library;
    private final String name;
    private final String type;

    public ObjectDescription(AS400 system, String library, String name, String type) {
        this.system = system;
        this.library = library;
        this.name = name == null ? null : name.toUpperCase();
        this.type = type == null ? "" : type.replace("*", "").toUpperCase();
    }

    private IBMiSystem.Profile profile() throws java.io.IOException {
        if (!"QSYS".equalsIgnoreCase(library) || !"USRPRF".equals(type))
            return null;
        return system.host().find(name);
    }

    public boolean exists() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        system.validateSignon();
        return profile() != null;
    }

    public String getName() {
        return name;
    }

    public Object getValue(int attribute) throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        IBMiSystem.Profile p = profile();
        if (p == null)
            throw new ObjectDoesNotExistException("CPF9812 Object " + name + " in library " + library + " not found.");
        switch (attribute) {
        case 304: return p.created;
        case 305: return p.changed;
        case 405: return p.createdBy;
        case 601: return p.lastUsed;
        default: return null;
        }
    }

    public String getValueAsString(int attribute) throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        Object v = getValue(attribute);
        if (v instanceof Date)
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy").format((Date) v);
        return v == null ? "" : v.toString();
    }

    public String toString() {
        return "/QSYS.LIB/" + name + "." + type;
    }
}
