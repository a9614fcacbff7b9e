/*
 * Maps each Item.Operation ordinal to a case number, with Add as 1, Set as 2 and Remove as 3.
 * Every other constant stays 0.
 */
package eldevan.connector.rsa;

import eldevan.Item;

// Maps Item.Operation ordinals to switch case numbers.
class RSAHTTPClient$2 {
    static final int[] operationSwitchMap = new int[Item.Operation.values().length];

    static {
        // Each catch lets static setup continue if that constant is absent, leaving its entry 0.
        try {
            operationSwitchMap[Item.Operation.Add.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            operationSwitchMap[Item.Operation.Set.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            operationSwitchMap[Item.Operation.Remove.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
