/*
 * Holds one matched user's queries with parallel descriptions, a user id and a position, and
 * converts them to and from a JSON object string. The string constructor never throws: a parse or
 * cast failure is printed and leaves the fields filled so far, with unfilled numbers at 0.
 */
package com.velnodor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

//container for user match data
class UserMatch {

    ArrayList<String> queries;
    ArrayList<String> descriptions;
    String userID;
    double latitude;
    double longitude;

    UserMatch(ArrayList<String> queries, ArrayList<String> descriptions, String uid, double latitude, double longitude){
        this.queries = queries;
        this.descriptions = descriptions;
        this.userID = uid;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    UserMatch(String input){
        queries = new ArrayList<>();
        descriptions = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try{
            JSONObject jObj = (JSONObject) parser.parse(input);
            JSONArray jArray = (JSONArray) jObj.get("queries");
            JSONArray jDescriptionArray = (JSONArray) jObj.get("descriptions");
            // The queries drive the loop and each query takes the next description. A shorter
            // descriptions array therefore throws and is caught below, while extra descriptions
            // are ignored.
            for (Iterator<String> queryIterator = jArray.iterator(), descriptionIterator = jDescriptionArray.iterator();
                 queryIterator.hasNext();){
                queries.add(queryIterator.next());
                descriptions.add(descriptionIterator.next());
            }
            userID = (String) jObj.get("userID");
            // The parser yields Double only for numbers written with a fraction or an exponent;
            // toString writes doubles, so its own output passes this cast.
            latitude = (double) jObj.get("latitude");
            longitude = (double) jObj.get("longitude");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString(){
        JSONObject jObj = new JSONObject();
        jObj.put("queries",queries);
        jObj.put("descriptions",descriptions);
        jObj.put("userID",userID);
        jObj.put("latitude",latitude);
        jObj.put("longitude",longitude);
        return jObj.toJSONString();
    }
}
