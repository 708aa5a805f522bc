/*
 * Holds one watch face record as plain fields read through getters, with no setters, so Gson fills
 * it by reflection. Gson matches JSON keys to the field names exactly as written, for example
 * "hour_24" or "bg_black". PrefsManager.saveObject and getObject round-trip it through JSON.
 * SearchAuthorActivity maps Firestore query results to this class and shows getId as each row's
 * label.
 */
package app.common.data;

/**
 * One watch face, as saved under WATCH_FACE and as stored in the GTR2_WatchFaces collection.
 */
public class WatchFace {

    /**
     * Shown as each row's text in SearchAuthorActivity.
     */
    private String id;
    private String gifUrl;
    private String pngUrl;
    private String binUrl;
    /**
     * Boxed, so a record without count leaves it null; unbox it only after a null check. AppStart
     * saves 7 here.
     */
    private Long count;
    private String author;
    /**
     * Each primitive flag from here on stays false when its key is absent from the JSON, so a
     * missing key and an explicit false read the same.
     */
    private boolean battery;
    private boolean weather;
    private boolean calories;
    private boolean pulse;
    private boolean steps;
    private boolean distance;
    private boolean dayOfWeek;
    private boolean date;
    private boolean seconds;
    private boolean bg_black;
    private boolean bg_white;
    private boolean bg_other;
    private boolean digital;
    private boolean analog;
    private boolean hour_12;
    private boolean hour_24;
    private boolean all_language;
    private boolean russian;
    private boolean english;
    private boolean spanish;
    private boolean deutsch;
    private boolean italian;
    private boolean french;
    private boolean portuguese;
    private boolean polish;
    /**
     * binSize, donate, pdaFlag and awFlag are wrappers: absent keys give null rather than 0 or
     * false, and unboxing that null throws NullPointerException.
     */
    private Integer binSize;
    private Boolean donate;
    private String donateLink;
    private Boolean pdaFlag;
    private Boolean awFlag;
    private String srcLink;

    public String getId() {
        return id;
    }

    public String getGifUrl() {
        return gifUrl;
    }

    public String getPngUrl() {
        return pngUrl;
    }

    public String getBinUrl() {
        return binUrl;
    }

    public Long getCount() {
        return count;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Boolean getters use the get prefix, not is: each name is get followed by the field name with
     * its first letter raised, e.g. getBg_black.
     */
    public boolean getBattery() {
        return battery;
    }

    public boolean getWeather() {
        return weather;
    }

    public boolean getCalories() {
        return calories;
    }

    public boolean getPulse() {
        return pulse;
    }

    public boolean getSteps() {
        return steps;
    }

    public boolean getDistance() {
        return distance;
    }

    public boolean getDayOfWeek() {
        return dayOfWeek;
    }

    public boolean getDate() {
        return date;
    }

    public boolean getSeconds() {
        return seconds;
    }

    public boolean getBg_black() {
        return bg_black;
    }

    public boolean getBg_white() {
        return bg_white;
    }

    public boolean getBg_other() {
        return bg_other;
    }

    public boolean getDigital() {
        return digital;
    }

    public boolean getAnalog() {
        return analog;
    }

    public boolean getHour_12() {
        return hour_12;
    }

    public boolean getHour_24() {
        return hour_24;
    }

    public boolean getAll_language() {
        return all_language;
    }

    public boolean getRussian() {
        return russian;
    }

    public boolean getEnglish() {
        return english;
    }

    public boolean getSpanish() {
        return spanish;
    }

    public boolean getDeutsch() {
        return deutsch;
    }

    public boolean getItalian() {
        return italian;
    }

    public boolean getFrench() {
        return french;
    }

    public boolean getPortuguese() {
        return portuguese;
    }

    public boolean getPolish() {
        return polish;
    }

    public Integer getBinSize() {
        return binSize;
    }

    public Boolean getDonate() {
        return donate;
    }

    public String getDonateLink() {
        return donateLink;
    }

    public Boolean getPdaFlag() {
        return pdaFlag;
    }

    public Boolean getAwFlag() {
        return awFlag;
    }

    public String getSrcLink() {
        return srcLink;
    }
}
