/*
 * ArrayList of ChatMessage entries, given its own class name and adding no behavior.
 */
package com.zenredor.util.model;

import com.zenredor.util.retrofit.models.ChatMessage;

import java.util.ArrayList;

public class ChatMessageList extends ArrayList<ChatMessage> {
}
