/*
 * Holds one discussion post and converts it to and from a JSON string. The field constructor
 * derives tags from the description, while the string constructor reads the tags and every other
 * field from JSON in the layout toString writes. Both directions use the same UTC date pattern, so
 * a time survives the round trip.
 */
package com.velnodor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class Discussion {
    String discussionID;
    String description;
    ArrayList<String> tags;
    Date time;
    int score;
    int vote;
    int replyCount;
    boolean hasMedia;
    boolean isPublic;
    double latitude;
    double longitude;

    Discussion(String discussionID, String description, Date time, int score, int vote,
               int replyCount, boolean hasMedia, boolean isPublic, double latitude, double longitude) {
        this.discussionID = discussionID;
        this.description = description;
        this.tags = getTags(description);
        this.time = time;
        this.score = score;
        this.vote = vote;
        this.replyCount = replyCount;
        this.hasMedia = hasMedia;
        this.isPublic = isPublic;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    Discussion(String JSONString) {
        tags = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try {
            JSONObject discussion = (JSONObject) parser.parse(JSONString);
            discussionID = (String) discussion.get("discussionID");
            description = (String) discussion.get("description");
            JSONArray tags = (JSONArray) discussion.get("tags");
            Iterator<String> tagIterator = tags.iterator();
            while(tagIterator.hasNext()) {
                this.tags.add(tagIterator.next());
            }
            // The day name in this pattern is formatted and parsed in the default locale, so the
            // writer and the reader must share it.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = sdf.parse((String) discussion.get("time"));
            // json-simple returns integral numbers as Long, so each is narrowed through intValue;
            // latitude and longitude must carry a fraction part to come back as Double, which
            // toString's output does.
            score = ((Long) discussion.get("score")).intValue();
            vote = ((Long) discussion.get("vote")).intValue();
            replyCount = ((Long) discussion.get("replyCount")).intValue();
            hasMedia = (boolean) discussion.get("hasMedia");
            isPublic = (boolean) discussion.get("isPublic");
            latitude = (double) discussion.get("latitude");
            longitude = (double) discussion.get("longitude");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits on single spaces and keeps each word that starts with "#", minus the "#". For
     * example, "Lunch #food #city" gives [food, city], and "#food," gives "food," because
     * punctuation is kept.
     */
    private ArrayList<String> getTags(String description) {
        ArrayList<String> tags = new ArrayList<>();
        if (description.contains("#")) {
            for (String tag : description.split(" ")) {
                if (tag.startsWith("#")) {
                    tags.add(tag.substring(1));
                }
            }
        }
        return tags;
    }

    @Override
    public String toString() {
        JSONObject discussion = new JSONObject();
        discussion.put("discussionID", this.discussionID);
        discussion.put("description", this.description);
        discussion.put("tags", this.tags);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        discussion.put("time", sdf.format(time.getTime()));
        discussion.put("score", this.score);
        discussion.put("vote", this.vote);
        discussion.put("replyCount", this.replyCount);
        discussion.put("hasMedia", this.hasMedia);
        discussion.put("isPublic", this.isPublic);
        discussion.put("latitude", this.latitude);
        discussion.put("longitude", this.longitude);
        return discussion.toJSONString();
    }
}
