/*
 * Holds the four lists of a search response and converts them to and from one JSON object. The
 * string constructor reads userMatches, advertisements and pins as arrays of strings, each string
 * itself a JSON document handed to UserMatch, Advertisement or Pin, and it reads suggestions as
 * plain strings. toString writes the same layout back by storing each item's toString, so its
 * output can be fed to the string constructor.
 */
package com.velnodor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SearchResults {

    ArrayList<UserMatch> userMatches = new ArrayList<>();
    ArrayList<Advertisement> advertisements = new ArrayList<>();
    ArrayList<Pin> pins = new ArrayList<>();
    ArrayList<String> suggestions = new ArrayList<>();

    public SearchResults(){

    }

    /**
     * A missing key, a non-string array element or a parse error all end here as an
     * IllegalArgumentException. A missing array comes back as null, and iterating it or passing it
     * to addAll throws.
     */
    SearchResults(String input){
        JSONParser parser = new JSONParser();
        try{
            JSONObject jObj = (JSONObject) parser.parse(input);
            JSONArray matchList = (JSONArray) jObj.get("userMatches");
            for(String match : (Iterable<String>) matchList) {
                userMatches.add(new UserMatch(match));
            }
            JSONArray adsList = (JSONArray) jObj.get("advertisements");
            for(String ad : (Iterable<String>) adsList) {
                advertisements.add(new Advertisement(ad));
            }
            JSONArray pinsList = (JSONArray) jObj.get("pins");
            for(String pin : (Iterable<String>) pinsList) {
                pins.add(new Pin(pin));
            }
            JSONArray suggestionsList = (JSONArray) jObj.get("suggestions");
            suggestions.addAll(suggestionsList);
        } catch (Exception e) {
            //a half-read object is not to be used
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString(){
        JSONObject jObj = new JSONObject();
        ArrayList<String> matchList = new ArrayList<>();
        for(int i=0; i<userMatches.size();i++){
            matchList.add(userMatches.get(i).toString());
        }
        jObj.put("userMatches",matchList);
        ArrayList<String> adsList = new ArrayList<>();
        for(int i=0; i<advertisements.size();i++){
            adsList.add(advertisements.get(i).toString());
        }
        jObj.put("advertisements",adsList);
        ArrayList<String> pinsList = new ArrayList<>();
        for(int i=0; i<pins.size();i++){
            pinsList.add(pins.get(i).toString());
        }
        jObj.put("pins",pinsList);
        // Suggestions are stored as they are, since their entries are already strings rather than
        // nested documents.
        jObj.put("suggestions",suggestions);
        return jObj.toJSONString();
    }
}
