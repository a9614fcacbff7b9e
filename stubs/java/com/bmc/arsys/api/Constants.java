// Stand-in for BMC Remedy's Java API (com.bmc.arsys.api, in no registry): the constants the connector
// names.
package com.bmc.arsys.api;

public class Constants {

    /** Field 1 of every form: the entry id. */
    public static final int AR_CORE_ENTRY_ID = 1;
}
