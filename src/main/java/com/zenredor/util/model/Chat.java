/*
 * Serializable chat entry that carries only the count of new messages, which is 0 when unset.
 */
package com.zenredor.util.model;

import java.io.Serializable;

public class Chat implements Serializable {

    private int newMessagesCount;

    public int getNewMessagesCount() {
        return newMessagesCount;
    }
}
