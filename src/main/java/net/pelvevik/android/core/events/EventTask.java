/*
 * Pairs a name and a list of event types with a callback. EventManager uses the name as the map
 * key, isRelevantEvent to filter events and eventFunction to run the callback; the class also
 * holds a static string decode helper.
 */
package net.pelvevik.android.core.events;

import java.util.List;

public final class EventTask {
    private final String name;

    private final List<EventType> eventTypes;
    private final EventFunction function;

    public String getName() {
        return name;
    }

    public EventTask(String name, List<EventType> eventTypes, EventFunction function) {
        this.name = name;
        this.eventTypes = eventTypes;
        this.function = function;
    }

    public boolean isRelevantEvent(EventType eventType) {
        return eventTypes.contains(eventType);
    }

    public void eventFunction(EventType eventType) {
        function.run(eventType);
    }

    public static String text(Object o) { return decode(o); }

    /**
     * Walks the string from its last character to its first, XORing with 21 and 29 in turn. For a
     * length-3 input, index 2 uses 21, index 1 uses 29 and index 0 uses 21. A non-String argument
     * throws ClassCastException.
     */
    public static String decode(Object obj) {
        String str = (String) obj;

        final int length = str.length();
        char[] out = new char[length];
        int v = length - 1;
        while (v >= 0) {
            out[v] = (char) (str.charAt(v) ^ 21);
            v -= 1;

            if (v < 0) {
                break;
            } else {
                out[v] = (char) (str.charAt(v) ^ 29);
            }
            v -= 1;
        }
        return new String(out);
    }
}
