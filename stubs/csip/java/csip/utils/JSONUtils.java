/*
 * Stand-in for the CSIP client library's JSONUtils (csip.utils), which no package registry serves:
 * the one member that the bootloader calls.
 */
package csip.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JSONUtils {

    /**
     * @return the array's objects, keyed by each one's "name", in their order
     */
    public static Map<String, JSONObject> preprocess(JSONArray params) throws JSONException {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        for (int i = 0; i < params.length(); i++) {
            JSONObject param = params.getJSONObject(i);
            map.put(param.getString("name"), param);
        }
        return map;
    }
}
