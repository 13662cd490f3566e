package com.zenredor.util.retrofit.models;

import java.util.List;

/**
 * This interface unifies models for filters
 */
public interface IFilter {

	String getKey();

	String getName();

	/**
	 * Every implementation returns its values as AvailableFilter.FilterValue, whatever their
	 * source.
	 */
	List<AvailableFilter.FilterValue> getValues();

}
