// Stand-in for the generated SAP GRC web-service client (no registry serves it): what its table types
// (GracT...) share, a list of items written as <item> elements.
package mc_style.functions.soap.sap.document.sap_com;

import java.util.ArrayList;
import java.util.List;

public abstract class GracTable<T extends GracBean> {

    final List<T> items = new ArrayList<>();

    public void addItem(T param) {
        items.add(param);
    }
}
