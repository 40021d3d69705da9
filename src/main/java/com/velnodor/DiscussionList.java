/*
 * Wraps a list of discussions in a JSON object whose "discussions" array holds each Discussion's
 * own JSON text as a string, not as a nested object. The string constructor reads back the layout
 * that toString writes.
 */
package com.velnodor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class DiscussionList {
    ArrayList<Discussion> discussions = new ArrayList<>();

    DiscussionList(String JSONString) {
        JSONParser parser = new JSONParser();
        try {
            JSONObject discussionObject = (JSONObject) parser.parse(JSONString);
            JSONArray discussionArray = (JSONArray) discussionObject.get("discussions");
            Iterator discussionIterator = discussionArray.iterator();
            while(discussionIterator.hasNext()) {
                discussions.add(new Discussion((String) discussionIterator.next()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    DiscussionList(ArrayList<Discussion> discussions) {
        // Keeps the caller's list itself, so later changes to either are shared.
        this.discussions = discussions;
    }

    @Override
    public String toString() {
        JSONObject discussionList = new JSONObject();
        ArrayList discussionArray = new ArrayList();
        for (int i = 0; i < this.discussions.size(); i++) {
            discussionArray.add(this.discussions.get(i).toString());
        }
        discussionList.put("discussions", discussionArray);
        return discussionList.toJSONString();
    }
}
