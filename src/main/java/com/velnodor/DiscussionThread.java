/*
 * Bundles a discussion, a notify flag and its comments into JSON and back. The discussion and each
 * comment are stored as their own JSON strings inside the outer object. The string constructor
 * parses them with the Discussion and Comment string constructors.
 */
package com.velnodor;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class DiscussionThread {
    Discussion discussion;
    boolean notify;
    ArrayList<Comment> comments = new ArrayList<>();

    DiscussionThread(Discussion discussion, boolean notify, ArrayList<Comment> comments) {
        this.discussion = discussion;
        this.notify = notify;
        this.comments = comments;
    }

    DiscussionThread(String JSONString) {
        comments = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try {
            JSONObject discussionThread = (JSONObject) parser.parse(JSONString);
            discussion = new Discussion((String) discussionThread.get("discussion"));
            notify = (boolean) discussionThread.get("notify");
            JSONArray comments = (JSONArray) discussionThread.get("comments");
            Iterator commentsIterator = comments.iterator();
            while(commentsIterator.hasNext()) {
                this.comments.add(new Comment((String) commentsIterator.next()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject discussionThread = new JSONObject();
        discussionThread.put("discussion", this.discussion.toString());
        discussionThread.put("notify", this.notify);
        ArrayList commentsArray = new ArrayList();
        for (int i = 0; i < this.comments.size(); i++) {
            commentsArray.add(this.comments.get(i).toString());
        }
        discussionThread.put("comments", commentsArray);
        return discussionThread.toJSONString();
    }
}
