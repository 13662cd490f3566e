/*
 * ArrayList of Chat entries, given its own class name and adding no behavior.
 */
package com.zenredor.util.model;

import java.util.ArrayList;

public class ChatList extends ArrayList<Chat> {
}
