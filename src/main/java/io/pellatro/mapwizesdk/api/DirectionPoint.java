/*
 * Contract for direction endpoints: each one converts to a request wrapper and to JSON text.
 */
package io.pellatro.mapwizesdk.api;

public interface DirectionPoint {

    DirectionPointWrapper toDirectionWrapper();

    String toJSONString();
}
