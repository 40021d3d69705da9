/*
 * Holds one comment of a discussion and converts it to and from a JSON string. toString writes the
 * time in the same UTC pattern the string constructor parses. A round trip keeps the time to the
 * second, and milliseconds are dropped.
 */
package com.velnodor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class Comment {
    String comment;
    String discussionID;
    Date time;
    String senderID;
    int ID;

    Comment(String comment, String discussionID, Date time, String senderID, int ID) {
        this.comment = comment;
        this.discussionID = discussionID;
        this.time = time;
        this.senderID = senderID;
        this.ID = ID;
    }

    Comment(String c) {
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonObject = (JSONObject) parser.parse(c);
            comment = (String) jsonObject.get("comment");
            discussionID = (String) jsonObject.get("discussionID");
            String dateInString = (String) jsonObject.get("time");
            // The pattern includes the weekday name, which is read and written using the default
            // locale.
            SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
            // UTC on both sides keeps the parsed instant equal to the written one whatever the
            // device's time zone.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = formatter.parse(dateInString);
            senderID = (String) jsonObject.get("senderID");
            // json-simple yields a Long for numbers; a missing ID fails here and is rethrown as
            // IllegalArgumentException.
            ID = ((Long) jsonObject.get("ID")).intValue();
        } catch (Exception e) {
            //a half-read object is not to be used
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("comment", comment);
        jsonObject.put("discussionID", discussionID);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        jsonObject.put("time", formatter.format(time.getTime()));
        jsonObject.put("senderID", senderID);
        jsonObject.put("ID", ID);

        return jsonObject.toJSONString();
    }
}
