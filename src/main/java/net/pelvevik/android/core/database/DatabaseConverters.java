package net.pelvevik.android.core.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.pelvevik.android.core.events.EventTask;
import net.pelvevik.android.core.modules.BeaconLastSeen;

/**
 * Used for converting some objects to match the database tables
 */

public final class DatabaseConverters {

  /**
   * Joins a list into one delimited string
   * @param strings List of strings
   * @return String containing all list items separated by the delimiter, or an empty string
   */
  public static String fromArrayList(List<String> strings) {
    if (strings == null || strings.isEmpty()) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    for (String string : strings) {
      sb.append(string).append(BeaconLastSeen.decode(""));
    }
    String res = sb.toString();
    // drop the trailing delimiter
    return res.length() < 1 ? "" : res.substring(0, res.length() - 1);
  }

  /**
   * Splits a delimited string into a list
   * @param str String containing all list items separated by the delimiter
   * @return List of strings, empty for an empty string
   */
  public static List<String> fromString(String str) {
    if (str.isEmpty()) {
      return new ArrayList<>();
    }
    return new ArrayList<>(Arrays.asList(str.split(EventTask.decode(""))));
  }

}
