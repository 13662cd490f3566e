package com.zenredor.util.model;

import java.io.Serializable;

/**
 * One entry of a session's "sponsors" array; the app reads sponsors through GenericModel instead.
 */
public class SessionSponsor implements Serializable {
}
