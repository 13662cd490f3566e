/*
 * Holds one language's floor title and short title, set only in the constructor. Floor and
 * FloorDetails select an entry by comparing getLanguage() with the requested language using
 * equals, so the language must match exactly, including case.
 */
package io.pellatro.mapwizesdk.api;

public class FloorTranslation {

    private String language;
    private String title;
    private String shortTitle;

    public FloorTranslation(String language, String title, String shortTitle) {
        this.language = language;
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public String getLanguage() {
        return language;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "FloorTranslation{" +
                "language='" + language + '\'' +
                ", title='" + title + '\'' +
                ", shortTitle='" + shortTitle + '\'' +
                '}';
    }
}
