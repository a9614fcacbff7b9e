// Stand-in for the host's API (not in this repo): one field of a provisioning form.
package branobex.object;

import java.util.List;

public class Field extends BranoBexObject {

    private String _prompt;
    private String _type;
    private String _defaultValue;
    private boolean _reviewRequired;
    private List _allowedValues;

    public void setPrompt(String prompt) {
        _prompt = prompt;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public void setDefaultValue(String defaultValue) {
        _defaultValue = defaultValue;
    }

    public void setReviewRequired(boolean reviewRequired) {
        _reviewRequired = reviewRequired;
    }

    public void setAllowedValues(List allowedValues) {
        _allowedValues = allowedValues;
    }
}
