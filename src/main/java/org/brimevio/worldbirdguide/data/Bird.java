/*
 * Holds one species' sighting record: ids, names, a count, a last-seen date and a raw JSON string
 * of per-month values. getMonths builds the month map and its maximum on first call and caches
 * both in fields. getMonthsMaxVal stays -1 until then, unless it is set directly. Setters only
 * replace fields, so changing sMonths after the first getMonths call leaves the cached map
 * unchanged.
 */
package org.brimevio.worldbirdguide.data;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Bird {
    private int speciesId;
    private String scientificName;
    private String vernacularName;
    private int count;
    private Date lastSeen;
    private String sMonths;

    /**
     * Starts at -1, and any parsed value above -1 replaces it, so -1 remains after an empty parse.
     */
    private float monthsMaxVal = -1;
    /**
     * Null means not parsed yet; getMonths checks only this, so passing a non-null map to
     * setMonths skips parsing entirely.
     */
    private Map<Integer, Float> months = null;

    public Bird(int speciesId, String scientificName, String vernacularName, int count, Date lastSeen, String sMonths) {
        this.speciesId = speciesId;
        this.scientificName = scientificName;
        this.vernacularName = vernacularName;
        this.count = count;
        this.lastSeen = lastSeen;
        this.sMonths = sMonths;
    }

    public int getSpeciesId() {
        return speciesId;
    }

    public void setSpeciesId(int speciesId) {
        this.speciesId = speciesId;
    }

    public String getScientificName() {
        return scientificName;
    }

    public void setScientificName(String scientificName) {
        this.scientificName = scientificName;
    }

    public String getVernacularName() {
        return vernacularName;
    }

    public void setVernacularName(String vernacularName) {
        this.vernacularName = vernacularName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getsMonths() {
        return sMonths;
    }

    public void setsMonths(String sMonths) {
        this.sMonths = sMonths;
    }

    // Lazily parses sMonths (JSON with keys like "m1") into month number -> value, tracking the maximum value.
    public Map<Integer, Float> getMonths() {
        if (months == null) {
            // The map is created before parsing, so a null or malformed string still caches an
            // empty map and parsing is not retried.
            months = new HashMap<>();
            if (sMonths != null) {
                // A non-JSON string, a non-numeric value or a key that is not an integer once "m"
                // is removed ends parsing silently; entries already added remain, and the maximum
                // covers only them.
                try {
                    JSONObject obj = new JSONObject(sMonths);
                    Iterator<String> iterator = obj.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        float val = (float)obj.getDouble(key);
                        // Every "m" is removed, so key "m3" with value 0.5 becomes entry 3 -> 0.5.
                        months.put(Integer.parseInt(key.replace("m", "")), val);

                        if (val > monthsMaxVal) {
                            monthsMaxVal = val;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return months;
    }

    public void setMonths(Map<Integer, Float> months) {
        this.months = months;
    }

    public float getMonthsMaxVal() {
        return monthsMaxVal;
    }

    public void setMonthsMaxVal(float monthsMaxVal) {
        this.monthsMaxVal = monthsMaxVal;
    }

    public String getImageUrl() {
        // The URL depends only on speciesId.
        return "http://images.example/ebird/get_image.php?species_id="+speciesId;
    }

    @Override
    public String toString() {
        // The parsed map and maximum are not included.
        return "Bird{" +
                "speciesId=" + speciesId +
                ", scientificName='" + scientificName + '\'' +
                ", vernacularName='" + vernacularName + '\'' +
                ", count=" + count +
                ", lastSeen=" + lastSeen +
                ", sMonths='" + sMonths + '\'' +
                '}';
    }
}
