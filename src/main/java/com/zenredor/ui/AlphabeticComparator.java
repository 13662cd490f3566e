package com.zenredor.ui;

import java.util.Comparator;

/**
 * Orders strings alphabetically, ignoring case.
 */
public class AlphabeticComparator implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        int result = lhs.compareToIgnoreCase(rhs);
        // Values differing only in case stay distinct in a TreeSet.
        return result != 0 ? result : lhs.compareTo(rhs);
    }
}
