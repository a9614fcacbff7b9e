/*
 * Holds the rows of a JSON response's "value" array as maps and turns each row into a
 * ResourceObject for iteration.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.ResourceObject;

public class ListOfMap extends BaseModel{


    /**
     * Gson fills this from the response's "value" array; each map is one returned object keyed by
     * attribute name.
     */
    @SerializedName("value")
    List<Map<String,Object>> listOfMap;

    public ListOfMap(){}

    public List<Map<String, Object>> getListOfMap() {
        return listOfMap;
    }

    public void setListOfMap(List<Map<String, Object>> listOfMap) {
        this.listOfMap = listOfMap;
    }

    /**
     * Builds the whole list eagerly, taking id and display values by the given keys (a missing key
     * gives null) and passing the full map as attributes; listOfMap must be set, since forEach on
     * null throws.
     */
    public Iterator<ResourceObject> getResourceObjectIterator(String nativeIdAttr, String displayAttr,String objectType){
        List<ResourceObject> resourceObjectList = new ArrayList<>();
        listOfMap.forEach(map -> {
            resourceObjectList.add(new ResourceObject(map.get(nativeIdAttr),map.get(displayAttr),objectType,map));
        });
        return resourceObjectList.iterator();
    }



}
