// Stand-in for IBM Toolbox for Java (jt400): the face the OS/400 and IBM i connectors call, over the
// in-memory IBM i system targets.ibmi.IBMiSystem (no IBM i can run here). Called members only.
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import targets.ibmi.IBMiSystem;

/** The objects of one type in a library whose names match (*ALL, a name, or generic name*). */
public class ObjectList {
    private final AS400 system;
    private final String library;
    private final String name;
    private final String type;

    public ObjectList(AS400 system, String library, String name, String type) {
        this.system = system;
        this.library = library == null ? "*ALL" : library.toUpperCase();
        this.name = name == null ? "*ALL" : name.toUpperCase();
        this.type = type == null ? "*ALL" : type.toUpperCase();
    }

    /** Every value the stand-in keeps is always retrieved. */
    public void addObjectAttributeToRetrieve(int attribute) {
    }

    public void clearObjectAttributesToRetrieve() {
    }

    public Enumeration getObjects() throws AS400SecurityException, ErrorCompletingRequestException, InterruptedException, java.io.IOException, ObjectDoesNotExistException {
        system.validateSignon();
        List<ObjectDescription> out = new ArrayList<>();
        boolean lib = "*ALL".equals(library) || "*LIBL".equals(library) || "QSYS".equals(library);
        if (lib && ("*USRPRF".equals(type) || "*ALL".equals(type))) {
            for (IBMiSystem.Profile p : system.host().all()) {
                if ("*ALL".equals(name) || p.name().equals(name)
                        || name.endsWith("*") && p.name().startsWith(name.substring(0, name.length() - 1)))
                    out.add(new ObjectDescription(system, "QSYS", p.name(), "*USRPRF"));
            }
        }
        return Collections.enumeration(out);
    }

    public void close() {
    }
}
