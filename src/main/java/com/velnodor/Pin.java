/*
 * Holds one map pin (host, description, hashtag list, end time, counters, visibility and
 * coordinates) and converts it to and from JSON. The field constructor derives the tags from the
 * description, while the JSON constructor reads the stored tag list as it is. Both use the same
 * UTC date pattern as toString.
 */
package com.velnodor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class Pin {
    String hostID;
    String description;
    ArrayList<String> tags;
    Date endTime;
    int score;
    int vote;
    int replyCount;
    boolean isPublic;
    double latitude;
    double longitude;

    Pin(String hostID, String description, Date endTime, int score, int vote, int replyCount, boolean isPublic, double latitude, double longitude) {
        this.hostID = hostID;
        this.description = description;
        this.tags = getTags(description);
        this.endTime = endTime;
        this.score = score;
        this.vote = vote;
        this.replyCount = replyCount;
        this.isPublic = isPublic;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Splits on single spaces only and keeps the words that start with #, minus the #. For
     * example, "Free pizza #food #uni" gives food and uni, "#food," keeps its comma, and a lone
     * "#" gives an empty tag.
     */
    private ArrayList<String> getTags(String description) {
        ArrayList<String> tags = new ArrayList<>();

        if (description.contains("#")) {
            String[] words = description.split(" ");
            for (String word : words ) {
                if (word.startsWith("#")) {
                    tags.add(word.substring(1));
                }
            }
        }

        return tags;
    }

    /**
     * json-simple yields whole numbers as Long and decimals as Double, hence the casts. On any
     * failure the stack trace is printed, and fields not yet read keep their defaults: null, 0 or
     * false.
     */
    Pin(String pin) {
        tags = new ArrayList<>();
        JSONParser parser = new JSONParser();
        try {
            JSONObject p = (JSONObject) parser.parse(pin);

            this.hostID = (String) p.get("hostID");
            this.description = (String) p.get("description");
            for (Object o: (JSONArray)p.get("tags")) {
                tags.add((String)o);
            }
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.endTime =  sdf.parse((String)p.get("endTime"));
            this.score = ((Long)p.get("score")).intValue();
            this.vote = ((Long)p.get("vote")).intValue();
            this.replyCount = ((Long)p.get("replyCount")).intValue();
            this.isPublic = (Boolean) p.get("isPublic");
            this.latitude = (Double) p.get("latitude");
            this.longitude = (Double) p.get("longitude");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject pin = new JSONObject();

        pin.put("hostID", hostID);
        pin.put("description", description);
        // The tag list is written as a JSON array, matching the JSONArray read back in the string
        // constructor.
        pin.put("tags", tags);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        pin.put("endTime", sdf.format(endTime.getTime()));
        pin.put("score", score);
        pin.put("vote", vote);
        pin.put("replyCount", replyCount);
        pin.put("isPublic", isPublic);
        pin.put("latitude", latitude);
        pin.put("longitude", longitude);

        return pin.toJSONString();
    }
}
