/*
 * Sorts GenericModel items by their own compareTo, passing both items straight to it.
 */
package com.zenredor.ui;

import com.zenredor.util.model.GenericModel;

import java.util.Comparator;

public class AlphabeticThingComparator implements Comparator<GenericModel> {

    @Override
    public int compare(GenericModel lhs, GenericModel rhs) {
        return lhs.compareTo(rhs);
    }
}
