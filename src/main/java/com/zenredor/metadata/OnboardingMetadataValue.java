/*
 * Represents one selectable value of an onboarding metadata entry, built either from JSON through
 * its exposed fields or through the three-argument constructor. Identity depends only on the value
 * text.
 */
package com.zenredor.metadata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnboardingMetadataValue implements Serializable {

	@Expose @SerializedName("metadata_value_id") private int metadataValueId;
	@Expose @SerializedName("active") private int active;
	@Expose @SerializedName("value") private String value;

	public OnboardingMetadataValue(int metadataValueId, int active, String value) {

		this.metadataValueId = metadataValueId;
		this.active = active;
		this.value = value;
	}

	public OnboardingMetadataValue() {

	}

	public int getMetadataValueId() {

		return metadataValueId;
	}

	public int getActive() {

		return active;
	}

	public String getValue() {

		return value;
	}

	/**
	 * Compares the value text only; the id and the active flag are ignored, so two entries with
	 * equal text but different ids count as equal, and two null values are equal.
	 */
	@Override public boolean equals(Object o) {

		if (this == o) return true;
		if (!(o instanceof OnboardingMetadataValue)) return false;

		OnboardingMetadataValue that = (OnboardingMetadataValue) o;

		return getValue() != null ? getValue().equals(that.getValue()) : that.getValue() == null;
	}

	/**
	 * Matches equals by hashing the text alone, with 0 for a null value.
	 */
	@Override public int hashCode() {

		return getValue() != null ? getValue().hashCode() : 0;
	}
}
