/*
 * Holds one chat message and converts it to and from a JSON string. The time is written in UTC
 * with the pattern day-name, dd/MM/yyyy/HH:mm:ss, and compareTo orders messages by that time.
 */
package com.velnodor;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class Message implements Comparable<Message> {
    String message;
    Date time;
    String senderID;
    int ID;

    Message(String message, Date time, String senderID, int ID) {
        this.message = message;
        this.time = time;
        this.senderID = senderID;
        this.ID = ID;
    }

    /**
     * Expects the format that toString writes. ID must be a whole JSON number, because the parser
     * yields it as a Long.
     */
    Message (String message) {
        JSONParser parser = new JSONParser();
        try {
            JSONObject msg = (JSONObject) parser.parse(message);

            this.message = (String) msg.get("message");
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.time = sdf.parse((String) msg.get("time"));
            this.senderID = (String) msg.get("senderID");
            this.ID = ((Long)msg.get("ID")).intValue();
        } catch (Exception e) {
            //a half-read object is not to be used
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        JSONObject msg = new JSONObject();

        msg.put("message", message);
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM/yyyy/HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The pattern drops milliseconds, so after a trip through toString and back a message's
        // time is only exact to the second.
        msg.put("time", sdf.format(time.getTime()));
        msg.put("senderID", senderID);
        msg.put("ID", ID);

        return msg.toJSONString();
    }

    @Override
    public int compareTo(@NonNull Message compare) {
        // Earlier times sort first, and messages with identical times compare as equal.
        return time.compareTo(compare.time);
    }
}
