/*
 * Immutable pair of an identifier and a last-seen time, printed by toString. The class also hosts
 * a static decode helper that other model classes use for their separator text.
 */
package net.pelvevik.android.core.modules;

public final class BeaconLastSeen {

    private final String identifier;
    private final long lastSeen;

    public BeaconLastSeen(String identifier, long lastSeen) {
        this.identifier = identifier;
        this.lastSeen = lastSeen;
    }

    @Override
    public String toString() {
        return identifier + Surface.decode("") + lastSeen;
    }

    public static String text(Object o) { return decode(o); }

    /**
     * Uses the same back-to-front scheme as EventTask.decode, but XORs the last index with 47 and
     * the one before it with 114, alternating toward index 0.
     */
    public static String decode(Object o) {
        String str = (String) o;
        char[] out = new char[str.length()];
        int v = out.length - 1;
        while (v >= 0) {
            out[v] = (char) (str.charAt(v) ^ 47);
            v -= 1;

            if (v < 0) {
                break;
            } else {
                out[v] = (char) (str.charAt(v) ^ 114);
            }
            v -= 1;
        }
        return new String(out);
    }

}
