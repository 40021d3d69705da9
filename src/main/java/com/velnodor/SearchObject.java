/*
 * One saved search as a display row: its query including any marker character, its description and
 * its public flag, built by SearchContainer.getObjectArray and read by SearchAdapter.
 */
package com.velnodor;

class SearchObject {
    String query;
    String description;
    boolean publicToggle;

    SearchObject(String query, String description, boolean publicToggle) {
        this.query = query;
        this.description = description;
        this.publicToggle = publicToggle;
    }
}
