/*
 * Writes the partner EmailHeader as an XML fragment: the header prefix, the three trigger flags
 * each formatted into its own ForceConstants template, then the suffix.
 */
package branobex.connector.salesforce.APIBeans;

import java.text.MessageFormat;

import branobex.connector.salesforce.ForceConstants;

/**
 * The EmailHeader of a partner request: which e-mails the target sends for the change.
 */
public class EmailHeader implements ForceXML {

    private boolean triggerAutoResponseEmail;
    private boolean triggerOtherEmail;
    private boolean triggerUserEmail;

    public EmailHeader(boolean triggerAutoResponseEmail, boolean triggerOtherEmail, boolean triggerUserEmail) {
        this.triggerAutoResponseEmail = triggerAutoResponseEmail;
        this.triggerOtherEmail = triggerOtherEmail;
        this.triggerUserEmail = triggerUserEmail;
    }

    @Override
    public String toXML() {
        // String.valueOf gives "true" or "false", so all three flag elements are always written,
        // in the fixed order auto-response, other, user, even when every flag is false.
        return ForceConstants.EMAIL_HEADER_PREFIX
                + MessageFormat.format(ForceConstants.TRIGGER_AUTO_RESPONSE_EMAIL, String.valueOf(triggerAutoResponseEmail))
                + MessageFormat.format(ForceConstants.TRIGGER_OTHER_EMAIL, String.valueOf(triggerOtherEmail))
                + MessageFormat.format(ForceConstants.TRIGGER_USER_EMAIL, String.valueOf(triggerUserEmail))
                + ForceConstants.EMAIL_HEADER_SUFFIX;
    }
}
