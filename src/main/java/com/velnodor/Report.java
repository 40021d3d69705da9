/*
 * Holds one report about an offender and converts it to and from a flat JSON object with the keys
 * offenderID, reporterID, type, description and JSON. The string constructor reads back the object
 * that toString writes.
 */
package com.velnodor;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Class containing the data of a report.
 */

public class Report {

    String offenderID, reporterID, description, JSON;
    int type;

    Report(String offenderID, String reporterID, int type, String description, String JSON) {
        this.offenderID = offenderID;
        this.reporterID = reporterID;
        this.type = type;
        this.description = description;
        this.JSON = JSON;
    }

    Report(String reportJSON) {

        JSONParser parser = new JSONParser();

        // Parse and cast failures are swallowed; any field not yet read stays null, or 0 for type.
        try {
            JSONObject object = (JSONObject) parser.parse(reportJSON);
            offenderID = (String) object.get("offenderID");
            reporterID = (String) object.get("reporterID");
            // json-simple parses whole numbers as Long, so the type is narrowed from Long to int.
            type = ((Long)object.get("type")).intValue();
            description = (String) object.get("description");
            JSON = (String) object.get("JSON");
        } catch (Exception e) {}
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        object.put("offenderID",offenderID);
        object.put("reporterID",reporterID);
        object.put("type",type);
        object.put("description",description);
        object.put("JSON",JSON);
        return object.toJSONString();
    }
}
