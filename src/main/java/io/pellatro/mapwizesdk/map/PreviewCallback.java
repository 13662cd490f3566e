/*
 * Receives the result of a load: the loaded object, or the error.
 */
package io.pellatro.mapwizesdk.map;

public interface PreviewCallback<T> {

    void getObjectAsync(T object);

    void error(Throwable t);
}
