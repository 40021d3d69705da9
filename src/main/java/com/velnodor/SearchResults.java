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

    SearchResults(String input){
        JSONParser parser = new JSONParser();
        try{
            JSONObject jObj = (JSONObject) parser.parse(input);
            JSONArray matchList = (JSONArray) jObj.get("userMatches");
            for(String match : (Iterable<String>) matchList) {
                UserMatch userMatch = new UserMatch(match);
                userMatches.add(userMatch);
            }
            JSONArray adsList = (JSONArray) jObj.get("advertisements");
            for(String add : (Iterable<String>) adsList) {
                Advertisement ad = new Advertisement(add);
                advertisements.add(ad);
            }
            JSONArray pinsList = (JSONArray) jObj.get("pins");
            for(String add : (Iterable<String>) pinsList) {
                Pin pin = new Pin(add);
                pins.add(pin);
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
        ArrayList<String> input = new ArrayList<>();
        for(int i=0; i<userMatches.size();i++){
            input.add(userMatches.get(i).toString());
        }
        jObj.put("userMatches",input);
        ArrayList<String> input2 = new ArrayList<>();
        for(int i=0; i<advertisements.size();i++){
            input2.add(advertisements.get(i).toString());
        }
        jObj.put("advertisements",input2);
        ArrayList<String> input3 = new ArrayList<>();
        for(int i=0; i<pins.size();i++){
            input3.add(pins.get(i).toString());
        }
        jObj.put("pins",input3);
        jObj.put("suggestions",suggestions);
        return jObj.toJSONString();
    }
}
