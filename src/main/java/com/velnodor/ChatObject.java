/*
 * Holds one chat's summary and converts it to and from a JSON string. The string constructor reads
 * the keys toString writes, with the last message nested as its own string. compareTo orders chats
 * by their last message's time, newest first.
 */
package com.velnodor;

import android.support.annotation.NonNull;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChatObject implements Comparable<ChatObject> {

    String title;
    String chatID;
    boolean unRead = false;
    int myID;
    Message lastMessage;

    ChatObject(String chat) {
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonObject = (JSONObject) parser.parse(chat);
            title = (String) jsonObject.get("title");
            chatID = (String) jsonObject.get("chatID");
            unRead = (Boolean) jsonObject.get("unRead");
            // json-simple parses whole numbers as Long, hence the cast. A missing key here or for
            // unRead unboxes null, and that failure is also rethrown as IllegalArgumentException.
            myID = ((Long) jsonObject.get("myID")).intValue();
            lastMessage = new Message((String) jsonObject.get("lastMessage"));
        } catch (Exception e) {
            //a half-read object is not to be used
            throw new IllegalArgumentException(e);
        }
    }

    ChatObject(String title, String chatID, boolean unRead, int myID, Message lastMessage) {
        this.title = title;
        this.chatID = chatID;
        this.unRead = unRead;
        this.myID = myID;
        this.lastMessage = lastMessage;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", title);
        jsonObject.put("chatID", chatID);
        jsonObject.put("unRead", unRead);
        jsonObject.put("myID", myID);
        jsonObject.put("lastMessage", lastMessage.toString());

        return jsonObject.toJSONString();
    }

    // newest last message first
    @Override
    public int compareTo(@NonNull ChatObject other) {
        // The arguments are swapped against the natural order of Date: if other's time is later,
        // the result is positive, so other sorts first.
        return other.lastMessage.time.compareTo(lastMessage.time);
    }
}
