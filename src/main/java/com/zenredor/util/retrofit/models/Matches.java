/*
 * Reuses Interests unchanged, adding only Serializable so instances can be serialized.
 */
package com.zenredor.util.retrofit.models;

import java.io.Serializable;

public class Matches extends Interests implements Serializable { }
