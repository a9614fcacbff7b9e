// Stand-in for the Access Manager admin API (com.tivoli.pd.jadmin, in no registry): the API's start and
// end in a program. It keeps the program's name while the API is in use.
package com.tivoli.pd.jadmin;

import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

public class PDAdmin {

    private static String programName;

    private PDAdmin() {
    }

    public static synchronized void initialize(String programName, PDMessages msgs) throws PDException {
        PDAdmin.programName = programName;
    }

    public static synchronized void shutdown(PDMessages msgs) throws PDException {
        programName = null;
    }
}
