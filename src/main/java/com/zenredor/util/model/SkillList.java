/*
 * ArrayList of String entries, given its own class name and adding no behavior.
 */
package com.zenredor.util.model;

import java.util.ArrayList;

public class SkillList extends ArrayList<String> {
}
