/*
 * Fetches a device's configuration JSON over HTTP GET with a Basic Authorization header and copies
 * its top-level keys into a map. Nested objects and arrays are stored as the org.json values that
 * get returns, not converted. Failures never propagate, so callers must cope with missing keys.
 */
package com.caldaro.deviceconfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class ConfigLoader {
    public static Map<String, Object> loadDeviceConfig(String apiBaseUrl, String deviceId, String authString){
        Map<String, Object> configMap = new HashMap<String, Object>();
        try {
            // The path is appended directly, so apiBaseUrl must end with a slash; a base ending in
            // api/ with id 7 gives api/devices/7/config.json.
            String endpoint = apiBaseUrl+"devices/"+deviceId+"/config.json";
            URL url = new URL(endpoint);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Authorization", "Basic " + authString);

            urlConnection.setConnectTimeout(3000); // 3 seconds
            urlConnection.setReadTimeout(3000); // 3 seconds

            urlConnection.setRequestMethod("GET");
            // getInputStream throws for error status codes, which sends the request into the catch
            // below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder responseBuilder = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }

            reader.close();

            JSONObject configJson = new JSONObject(responseBuilder.toString());

            Iterator<String> keys = configJson.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                configMap.put(key, configJson.get(key));
            }
        }
        catch (Exception ex){
            // A timeout, HTTP error or malformed JSON is only printed; the caller then gets the
            // keys added so far, which is an empty map unless parsing got through.
            ex.printStackTrace();
        }

        return configMap;
    }
}
