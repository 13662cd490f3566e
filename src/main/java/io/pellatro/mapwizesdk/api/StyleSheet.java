/*
 * Holds a style sheet's id and its list of style classes, both set once by the package-level
 * constructor and returned as the same references.
 */
package io.pellatro.mapwizesdk.api;

import java.util.List;

public class StyleSheet {

    private String id;
    private List<StyleClass> styleClasses;

    StyleSheet(String id, List<StyleClass> styleClasses) {
        this.id = id;
        this.styleClasses = styleClasses;
    }

    public String getId() {
        return id;
    }

    public List<StyleClass> getStyleClasses() {
        return styleClasses;
    }
}
