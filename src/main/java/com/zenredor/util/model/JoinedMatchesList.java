/*
 * ArrayList of User entries, given its own class name and adding no behavior.
 */
package com.zenredor.util.model;

import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;

public class JoinedMatchesList extends ArrayList<User> {
}
