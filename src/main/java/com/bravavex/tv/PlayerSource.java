/*
 * Holds one player entry parsed from JSON. fromJson reads each field with optInt or optString, so
 * missing keys leave index at 0 and the strings empty, and the key play_url maps to playUrl.
 */
package com.bravavex.tv;

import org.json.JSONObject;

public class PlayerSource {
    public int index;
    public String name="", type="", quality="", language="", subtitle="", source="", playUrl="";
    public static PlayerSource fromJson(JSONObject o) {
        PlayerSource p = new PlayerSource();
        p.index = o.optInt("index", 0); p.name=o.optString("name", ""); p.type=o.optString("type", "");
        p.quality=o.optString("quality", ""); p.language=o.optString("language", ""); p.subtitle=o.optString("subtitle", "");
        p.source=o.optString("source", ""); p.playUrl=o.optString("play_url", "");
        return p;
    }
}
