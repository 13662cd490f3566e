// Stand-in for the Mapbox Maps SDK's Expression: a style expression tree that can be evaluated against a feature and a zoom.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

import java.util.Arrays;
import java.util.Objects;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression literal(Number number) {
        return new Expression("literal", number);
    }

    public static Expression literal(String string) {
        return new Expression("literal", string);
    }

    public static Expression literal(Object[] array) {
        return new Expression("literal", (Object) array);
    }

    public static Expression color(int color) {
        return new Expression("color", color);
    }

    public static Expression get(String key) {
        return get(literal(key));
    }

    public static Expression get(Expression key) {
        return new Expression("get", key);
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression geometryType() {
        return new Expression("geometry-type");
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", (Object[]) input);
    }

    public static Expression coalesce(Expression... input) {
        return new Expression("coalesce", (Object[]) input);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", (Object[]) input);
    }

    public static Expression eq(Expression compareOne, boolean compareTwo) {
        return new Expression("==", compareOne, new Expression("literal", compareTwo));
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression("==", compareOne, literal(compareTwo));
    }

    public static Expression neq(Expression compareOne, boolean compareTwo) {
        return new Expression("!=", compareOne, new Expression("literal", compareTwo));
    }

    public static Expression gte(Expression compareOne, Expression compareTwo) {
        return new Expression(">=", compareOne, compareTwo);
    }

    public static Expression lt(Expression compareOne, Expression compareTwo) {
        return new Expression("<", compareOne, compareTwo);
    }

    public static Expression toBool(Expression input) {
        return new Expression("to-boolean", input);
    }

    public static Expression toNumber(Expression input) {
        return new Expression("to-number", input);
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("step", input, defaultOutput, stops);
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        return new Expression("match", input, defaultOutput, stops);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        return new Expression("interpolate", interpolation, number, stops);
    }

    /** Evaluates this expression for the feature at the zoom; values are String, Double, Boolean, Integer colours or null. */
    public Object evaluate(Feature feature, double zoom) {
        switch (operator) {
            case "literal":
                return Stop.value(arguments[0], feature, zoom);
            case "color":
                return arguments[0];
            case "get": {
                Object key = arg(0, feature, zoom);
                // An object or array property comes back as its JSON text in this stub, whereas
                // the SDK's get yields the object or array itself.
                return feature == null || !feature.hasProperty(String.valueOf(key))
                        ? null : fromJson(feature.getProperty(String.valueOf(key)));
            }
            case "has":
                return feature != null && feature.hasProperty(String.valueOf(arg(0, feature, zoom)));
            case "geometry-type":
                return feature == null || feature.geometry() == null ? null
                        : feature.geometry().type().replace("Multi", "");
            case "zoom":
                return zoom;
            case "all":
                for (int i = 0; i < arguments.length; i++) {
                    if (!Boolean.TRUE.equals(arg(i, feature, zoom))) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (int i = 0; i < arguments.length; i++) {
                    if (Boolean.TRUE.equals(arg(i, feature, zoom))) {
                        return true;
                    }
                }
                return false;
            case "coalesce":
                for (int i = 0; i < arguments.length; i++) {
                    Object value = arg(i, feature, zoom);
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            case "case":
                for (int i = 0; i + 1 < arguments.length; i += 2) {
                    if (Boolean.TRUE.equals(arg(i, feature, zoom))) {
                        return arg(i + 1, feature, zoom);
                    }
                }
                return arg(arguments.length - 1, feature, zoom);
            case "==":
                return Objects.equals(arg(0, feature, zoom), arg(1, feature, zoom));
            case "!=":
                return !Objects.equals(arg(0, feature, zoom), arg(1, feature, zoom));
            case ">=":
            case "<": {
                Object one = arg(0, feature, zoom);
                Object two = arg(1, feature, zoom);
                // Only two numbers compare here, and two strings give false. The SDK's comparison
                // operators also order strings.
                if (!(one instanceof Double && two instanceof Double)) {
                    return false;
                }
                int cmp = ((Double) one).compareTo((Double) two);
                return operator.equals(">=") ? cmp >= 0 : cmp < 0;
            }
            case "to-boolean": {
                Object value = arg(0, feature, zoom);
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Double) {
                    return (Double) value != 0 && !((Double) value).isNaN();
                }
                return value != null && !"".equals(value);
            }
            case "to-number": {
                Object value = arg(0, feature, zoom);
                if (value instanceof Double) {
                    return value;
                }
                if (value instanceof Boolean) {
                    return (Boolean) value ? 1.0 : 0.0;
                }
                if (value == null) {
                    return 0.0;
                }
                try {
                    return Double.parseDouble(value.toString());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            case "step": {
                Object input = arg(0, feature, zoom);
                Object output = arg(1, feature, zoom);
                for (Stop stop : (Stop[]) arguments[2]) {
                    if (input instanceof Double && (Double) input >= stop.number()) {
                        output = stop.output(feature, zoom);
                    }
                }
                return output;
            }
            case "match": {
                Object input = arg(0, feature, zoom);
                for (Stop stop : (Stop[]) arguments[2]) {
                    if (Objects.equals(input, Stop.value(stop.value, feature, zoom))) {
                        return stop.output(feature, zoom);
                    }
                }
                return arg(1, feature, zoom);
            }
            case "interpolate": {
                Object input = arg(1, feature, zoom);
                Stop[] stops = (Stop[]) arguments[2];
                if (!(input instanceof Double) || stops.length == 0) {
                    return null;
                }
                double x = (Double) input;
                if (x <= stops[0].number()) {
                    return stops[0].output(feature, zoom);
                }
                for (int i = 1; i < stops.length; i++) {
                    if (x <= stops[i].number()) {
                        Object low = stops[i - 1].output(feature, zoom);
                        Object high = stops[i].output(feature, zoom);
                        // Colours are not blended here: between two colour stops this stub returns
                        // the lower stop's colour, whereas the SDK interpolates between them.
                        if (!(low instanceof Double && high instanceof Double)) {
                            return low;
                        }
                        double t = (x - stops[i - 1].number()) / (stops[i].number() - stops[i - 1].number());
                        return (Double) low + t * ((Double) high - (Double) low);
                    }
                }
                return stops[stops.length - 1].output(feature, zoom);
            }
            default:
                throw new IllegalStateException("Unknown expression " + operator);
        }
    }

    private Object arg(int index, Feature feature, double zoom) {
        return Stop.value(arguments[index], feature, zoom);
    }

    private static Object fromJson(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return element == null || element.isJsonNull() ? null : element.toString();
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        return primitive.isNumber() ? (Object) primitive.getAsDouble() : primitive.getAsString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[\"").append(operator).append('"');
        for (Object argument : arguments) {
            builder.append(", ").append(argument instanceof Object[] ? Arrays.toString((Object[]) argument) : argument);
        }
        return builder.append(']').toString();
    }

    public static class Stop {

        private final Object value;
        private final Object output;

        Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }

        double number() {
            return ((Number) value).doubleValue();
        }

        Object output(Feature feature, double zoom) {
            return value(output, feature, zoom);
        }

        static Object value(Object value, Feature feature, double zoom) {
            if (value instanceof Expression) {
                return ((Expression) value).evaluate(feature, zoom);
            }
            return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
        }

        @Override
        public String toString() {
            return value + ", " + output;
        }
    }

    public static class Interpolator extends Expression {

        Interpolator(String type) {
            super(type);
        }
    }
}
