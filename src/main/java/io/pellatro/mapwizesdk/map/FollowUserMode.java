/*
 * Three camera-follow choices: off, follow the user's position, or follow the position and
 * heading.
 */
package io.pellatro.mapwizesdk.map;

public enum FollowUserMode {
    NONE,
    FOLLOW_USER,
    FOLLOW_USER_AND_HEADING
}
