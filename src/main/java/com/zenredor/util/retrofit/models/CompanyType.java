/*
 * Empty Serializable type that declares no fields or methods.
 */
package com.zenredor.util.retrofit.models;

import java.io.Serializable;

public class CompanyType implements Serializable {
}
