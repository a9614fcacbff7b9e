// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): a qualification that the
// server has parsed and accepted for one form; list calls hand it back to the server.
package com.bmc.arsys.api;

public class QualifierInfo {

    final String form;
    final String qualification;

    QualifierInfo(String form, String qualification) {
        this.form = form;
        this.qualification = qualification;
    }
}
