/*
 * Names a kind of issue by id and name, with translations looked up by exact language match.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public class IssueType {

    private String id;
    private String name;
    private List<Translation> translations;

    IssueType(String id, String name, List<Translation> translations) {
        this.id = id;
        this.name = name;
        this.translations = translations;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans in list order, so the first entry with a matching language wins; the list must be
     * non-null and non-empty for the fallback get(0).
     */
    public Translation getTranslation(String language) {
        for (Translation translation : this.translations) {
            if (translation.getLanguage().equals(language)) {
                return translation;
            }
        }

        // fall back to the first translation
        return this.translations.get(0);
    }

    public List<Translation> getTranslations() {
        return translations;
    }
}
