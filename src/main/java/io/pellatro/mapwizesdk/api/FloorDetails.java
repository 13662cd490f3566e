/*
 * Extends Floor with its own translation list, kept in translations2, while the inherited
 * translations field stays null because the two-argument super constructor is used. getTranslation
 * and getTranslations read only translations2, and equality still comes from Floor's number and
 * name.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

/**
 * This class describe a floor with translations.
 * <br>
 * It is composed of a <code>number</code>, a <code>name</code> and some <code>translations</code>.
 */
public class FloorDetails extends Floor {

    List<FloorTranslation> translations2;

    public FloorDetails(Double number, String name, List<FloorTranslation> translations) {
        super(number, name);
        this.translations2 = translations;
    }

    @Override
    public FloorTranslation getTranslation(String language) {
        // Returns the exact language match, else the first entry; the list must be non-null and
        // non-empty for get(0).
        for (FloorTranslation translation : translations2) {
            if (translation.getLanguage().equals(language))
                return translation;
        }

        return translations2.get(0);
    }

    @Override
    public List<FloorTranslation> getTranslations() {
        return translations2;
    }

    @Override
    public String toString() {
        return "FloorDetails{" +
                "number=" + getNumber() +
                ", name='" + getName() + '\'' +
                ", translations=" + translations2 +
                '}';
    }
}
