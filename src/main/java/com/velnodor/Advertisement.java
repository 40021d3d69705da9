/*
 * Holds one advertisement read from a JSON object string, with its ID, description, link and
 * coordinates, and writes it back as JSON under the same five keys.
 */
package com.velnodor;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

//container for an advertisement shown among the search results
class Advertisement {

    String adID;
    String description;
    String link;
    double latitude;
    double longitude;

    Advertisement(String input) {
        JSONParser parser = new JSONParser();
        try {
            // Fields are filled in key order. A parse or cast failure is printed and leaves the
            // remaining fields at null or 0, so a malformed string still yields an object and
            // never an exception.
            JSONObject jObj = (JSONObject) parser.parse(input);
            adID = (String) jObj.get("adID");
            description = (String) jObj.get("description");
            link = (String) jObj.get("link");
            latitude = (double) jObj.get("latitude");
            longitude = (double) jObj.get("longitude");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        JSONObject jObj = new JSONObject();
        jObj.put("adID", adID);
        jObj.put("description", description);
        jObj.put("link", link);
        jObj.put("latitude", latitude);
        jObj.put("longitude", longitude);
        return jObj.toJSONString();
    }
}
