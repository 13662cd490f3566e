package io.pellatro.mapwizesdk.map;

import com.mapbox.mapboxsdk.style.expressions.Expression;

class MapStyleExpressions {

    /**
     * The feature's override value of the property when set, its own value otherwise.
     */
    static Expression propertyExpression(String key) {
        return Expression.coalesce(Expression.get(PellatroConstants.overridePropertyKey(key)), Expression.get(key));
    }
}
