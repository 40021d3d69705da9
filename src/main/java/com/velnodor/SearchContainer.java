/*
 * Keeps saved searches as three parallel lists, with the query, description and public flag of one
 * search at the same index. It also holds the map settings, a user ID and a position, and converts
 * everything to and from one JSON object. Callers parse the stored string, call add or remove, and
 * write toString back, so fields they did not edit survive the round trip. getObjectArray turns
 * the lists into SearchObject rows for display.
 */
package com.velnodor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SearchContainer{

    ArrayList<String> queries = new ArrayList<>();
    ArrayList<String> descriptions = new ArrayList<>();
    ArrayList<Boolean> publicToggles = new ArrayList<>();

    boolean showUserMatches = true;
    boolean showPins = true;

    String userID = "";

    double latitude = 0.0, longitude = 0.0;

    /**
     * Set only when a string is parsed, from the number of queries read.
     */
    int count = 0;

    SearchContainer(){}

    SearchContainer(String searchesJson) {

        JSONParser parser = new JSONParser();

        try {
            JSONObject object = (JSONObject) parser.parse(searchesJson);

            JSONArray queriesArray = (JSONArray) object.get("queries");
            JSONArray descriptionsArray = (JSONArray) object.get("descriptions");
            JSONArray publicTogglesArray = (JSONArray) object.get("publicToggles");

            // Iterates the three arrays in step; the other two must be at least as long as the
            // queries array.
            Iterator<String> queriesIterator = queriesArray.iterator();
            Iterator<String> descriptionsIterator = descriptionsArray.iterator();
            Iterator<Boolean> publicTogglesIterator = publicTogglesArray.iterator();

            while (queriesIterator.hasNext()) {
                queries.add(queriesIterator.next());
                descriptions.add(descriptionsIterator.next());
                publicToggles.add(publicTogglesIterator.next());
            }

            showUserMatches = (Boolean) object.get("showUserMatches");
            showPins = (Boolean) object.get("showPins");

            userID = (String) object.get("userID");

            latitude = (Double) object.get("latitude");
            longitude = (Double) object.get("longitude");

            // Assigned last, so a failure part-way leaves count at 0 and getObjectArray returns an
            // empty list even if some entries were read.
            count = queries.size();

        } catch (Exception e) {
            // Missing or unparseable text leaves the defaults: empty lists, both show flags true
            // and a 0.0 position.
            e.printStackTrace();
        }
    }

    void add(String query, String description, boolean publicToggle) {
        // Queries act as keys: an existing query gets its description and flag replaced in place,
        // and a new one is appended at the end.
        if(queries.contains(query)) {
            int index = queries.indexOf(query);
            queries.set(index,query);
            descriptions.set(index, description);
            publicToggles.set(index,publicToggle);
        } else {
            queries.add(query);
            descriptions.add(description);
            publicToggles.add(publicToggle);
        }
    }

    void remove(int index) {
        // Later entries shift down by one, so an index taken before a removal no longer matches
        // after it.
        queries.remove(index);
        descriptions.remove(index);
        publicToggles.remove(index);
    }

    @Override
    public String toString() {

        JSONObject object = new JSONObject();

        // json-simple writes these lists as JSON arrays, the form the parsing constructor reads.
        object.put("queries", queries);
        object.put("descriptions",descriptions);
        object.put("publicToggles",publicToggles);

        object.put("showUserMatches", showUserMatches);
        object.put("showPins", showPins);

        object.put("userID", userID);

        object.put("latitude", latitude);
        object.put("longitude", longitude);

        return object.toJSONString();
    }
    ArrayList<SearchObject> getObjectArray() {
        //count must match the size of the queries list
        ArrayList<SearchObject> array = new ArrayList<>();
        for(int i = 0; i < count; ++i) {
            array.add(new SearchObject(queries.get(i), descriptions.get(i), publicToggles.get(i)));
        }
        return array;
    }
}
