/*
 * Holds one onboarding metadata entry as read from or written to JSON by Gson, where each exposed
 * field maps to its snake_case key. Flags arrive as ints; only canEdit and isActive turn them into
 * booleans, and both treat exactly 1 as true. The list of selectable values has no @Expose, so a
 * Gson instance that requires the annotation leaves it out and callers fill it through
 * setMetadataValues. The three nested subclasses add no members, so their type alone tells the
 * kinds apart.
 */
package com.zenredor.metadata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnboardingMetadata implements Serializable{

	@Expose @SerializedName("metadata_id") private int metadataId;
	@Expose @SerializedName("type_id") private int typeId;
	@Expose @SerializedName("can_edit") private int canEdit;
	@Expose @SerializedName("is_freeform") private int isFreeform;
	@Expose @SerializedName("can_pick_multiple") private int canPickMultiple;
	@Expose @SerializedName("active") private int active;
	@Expose @SerializedName("can_allow_freeform") private int canAllowFreeform;
	/**
	 * Maps a locale key to the display name; it starts as an empty map, so it is not null when the
	 * JSON has no names key.
	 */
	@Expose @SerializedName("names") private Map<String, String> localeToNamesMap = new HashMap<>();
	/**
	 * Stays null until setMetadataValues is called, because Gson does not fill it when exposed
	 * fields are required.
	 */
	private List<OnboardingMetadataValue> metadataValues;

	public int getMetadataId() {

		return metadataId;
	}

	public void setMetadataId(int metadataId) {

		this.metadataId = metadataId;
	}

	public int getTypeId() {

		return typeId;
	}

	public void setTypeId(int typeId) {

		this.typeId = typeId;
	}

	/**
	 * Any value other than 1, including the default 0 when the key is absent, reads as false.
	 */
	public boolean canEdit() {

		return canEdit == 1;
	}

	public void setCanEdit(int canEdit) {

		this.canEdit = canEdit;
	}

	public int getIsFreeform() {

		return isFreeform;
	}

	public void setIsFreeform(int isFreeform) {

		this.isFreeform = isFreeform;
	}

	public int getCanPickMultiple() {

		return canPickMultiple;
	}

	public void setCanPickMultiple(int canPickMultiple) {

		this.canPickMultiple = canPickMultiple;
	}

	public Map<String, String> getLocaleToNamesMap() {

		return localeToNamesMap;
	}

	public void setLocaleToNamesMap(Map<String, String> localeToNamesMap) {

		this.localeToNamesMap = localeToNamesMap;
	}

	public void setMetadataValues(List<OnboardingMetadataValue> metadataValues) {

		this.metadataValues = metadataValues;
	}

	public boolean isActive() {

		return active == 1;
	}

	public void setActive(int active) {

		this.active = active;
	}

	public List<OnboardingMetadataValue> getMetadataValues() {

		return metadataValues;
	}

	public int getCanAllowFreeform() {

		return canAllowFreeform;
	}

	public void setCanAllowFreeform(int canAllowFreeform) {

		this.canAllowFreeform = canAllowFreeform;
	}

	/**
	 * Empty subclass; the type alone marks the contact-sharing kind of metadata.
	 */
	public static class ContactSharingMetadata extends OnboardingMetadata {
	}

	public static class SocialLoginMetadata extends OnboardingMetadata {

	}

	public static class GDPROnboardingMetadata extends OnboardingMetadata {

	}
}
