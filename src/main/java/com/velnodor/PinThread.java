/*
 * Groups a pin with its notify flag and comment list, and nests them in JSON. The pin and each
 * comment are stored as their own JSON strings inside the outer object, and the string constructor
 * parses each one back.
 */
package com.velnodor;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class PinThread {
    Pin pin;
    boolean notify;
    ArrayList<Comment> comments;

    PinThread(Pin pin, boolean notify, ArrayList<Comment> comments) {
        this.pin = pin;
        this.notify = notify;
        this.comments = comments;
    }

    PinThread(String pinThread) {
        comments = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try {
            JSONObject jpt = (JSONObject) parser.parse(pinThread);

            this.pin = new Pin((String)jpt.get("pin"));
            this.notify = (Boolean) jpt.get("notify");
            for (Object o: (JSONArray)jpt.get("comments")) {
                comments.add(new Comment((String)o));
            }
        } catch (Exception e) {
            // If parsing stops partway, comments already read stay in the list and the remaining
            // fields keep their defaults.
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject pinThread = new JSONObject();

        pinThread.put("pin", pin.toString());
        pinThread.put("notify", notify);

        ArrayList<String> commentsArray = new ArrayList<>();
        for (int i = 0; i < comments.size(); i++)
            commentsArray.add(comments.get(i).toString());
        pinThread.put("comments", commentsArray);

        return pinThread.toJSONString();
    }
}
