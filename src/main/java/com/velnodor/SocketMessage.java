/*
 * Carries one app–server frame as type, sender, target and content strings. It is built either
 * field by field, with an optional attachment, or by parsing a JSON object, and toString writes it
 * back as JSON.
 */
package com.velnodor;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * One frame between the app and its server. The attachment is not part of the JSON: SocketClient
 * sends it as the frame's second part.
 */
class SocketMessage {

    String type, sender, target, content;
    byte[] attachment;

    SocketMessage(String type, String sender, String target, String content) {
        this.type = type;
        this.sender = sender;
        this.target = target;
        this.content = content;
    }

    SocketMessage(String type, String sender, String target, String content, byte[] attachment) {
        this(type, sender, target, content);
        this.attachment = attachment;
    }

    SocketMessage(String socketMessage) {
        JSONParser parser = new JSONParser();
        try {
            // A parse failure or input that is not an object is printed and leaves the fields
            // null, so callers get an object rather than an exception. Frames built this way
            // always have a null attachment.
            JSONObject object = (JSONObject) parser.parse(socketMessage);
            type = (String) object.get("type");
            sender = (String) object.get("sender");
            target = (String) object.get("target");
            content = (String) object.get("content");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toString() {
        // Writes the same four keys the string constructor reads, so the output parses back to
        // equal fields.
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("sender", sender);
        object.put("target", target);
        object.put("content", content);
        return object.toJSONString();
    }
}
