package io.pellatro.mapwizesdk.api;

import java.util.List;
import java.util.Objects;

/**
 * Describes a floor.
 * <br>
 * It is composed of a <code>number</code> and a <code>name</code>, with optional translations.
 */
public class Floor {

    /**
     * Leaves translations null, so getTranslation returns null.
     */
    public Floor(Double number, String name) {
        this.number = number;
        this.name = name;
    }


    public Floor(Double number, String name, List<FloorTranslation> translations) {
        this.number = number;
        this.name = name;
        this.translations = translations;
    }

    /**
     * Utility method to check if a {@link Floor} has the given number.
     * <p>
     * Both arguments may be null.
     *
     * @param a the floor to test
     * @param b the floor number to compare with
     * @return true if both are null or the floor has the given number, otherwise false.
     */
    public static boolean areSameFloor(Floor a, Double b) {
        if (a == null && b == null)
            return true;

        // A floor whose number is null never matches, even when b is null. For example,
        // areSameFloor(null, null) is true, but a floor with a null number against null is false.
        return a != null && a.getNumber() != null && a.getNumber().equals(b);
    }

    /**
     * Utility method to check if a {@link Floor} has the given number.
     * <p>
     * Both arguments may be null.
     *
     * @param a the floor number to compare with
     * @param b the floor to test
     * @return true if both are null or the floor has the given number, otherwise false.
     */
    public static boolean areSameFloor(Double a, Floor b) {
        if (a == null && b == null)
            return true;

        return b != null && b.getNumber() != null && b.getNumber().equals(a);
    }

    /**
     * Stays null unless the three-argument constructor is used.
     */
    List<FloorTranslation> translations = null;

    private Double number;
    private String name;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        Floor floor = (Floor) other;
        // Compares number and name and ignores translations. Both values must be non-null on this
        // floor.
        return number.equals(floor.number) &&
                name.equals(floor.name);
    }

    /**
     * Get the floor name.
     *
     * @return this floor name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the floor number.
     *
     * @return this floor number.
     */
    public Double getNumber() {
        return number;
    }

    /**
     * Get the translation for the desired language.
     * Return to the first translation if the desired language is not available.
     * @param language the desired language
     * @return translation in the desired language or the first translation, null if there are no translations
     */
    public FloorTranslation getTranslation(String language) {
        // A null or empty list gives null.
        if (translations == null || translations.isEmpty())
            return null;

        for (FloorTranslation translation : translations) {
            if (translation.getLanguage().equals(language))
                return translation;
        }

        return translations.get(0);

    }

    /**
     *
     * @return Translations
     */
    public List<FloorTranslation> getTranslations() {
        return translations;
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (translations != null)
            return "Floor{" +
                "number=" + number +
                ", name='" + name + '\'' +
                ", translations=" + translations +
                '}';
        else
            return "Floor{" +
                    "number=" + number +
                    ", name='" + name + '\'' +
                    '}';
    }
}
