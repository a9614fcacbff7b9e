// Stand-in for the response control factory of an LDAP controls library that no registry serves:
// the JDK's LDAP provider names this class in its provider resource file
// (java.naming.factory.control), so JNDI asks it to turn each response control it does not know
// itself into a typed one. It knows the DirSync response control.
package com.sun.jndi.ldap.ctl;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.ControlFactory;

public class ResponseControlFactory extends ControlFactory {

    @Override
    public Control getControlInstance(Control ctl) throws NamingException {
        if (!DirSyncControl.OID.equals(ctl.getID()))
            return null;
        try {
            return new DirSyncResponseControl(ctl.getID(), ctl.isCritical(), ctl.getEncodedValue());
        } catch (IOException e) {
            NamingException ne = new NamingException(e.getMessage());
            ne.setRootCause(e);
            throw ne;
        }
    }
}
