/*
 * Plain holder of event values that TrackerRequestBuilder reads through its getters; it leaves out
 * null or empty strings and an amount or units that are not above zero.
 */
package com.cylevik.pxl.utils;

import java.util.Currency;

/**
 * The values of a register, deposit or dynamic event, sent as query parameters.
 */
public class DataObject {

	private String userId;
	private String freeText;
	private String itemId;
	private String currency;
	/**
	 * Defaults to zero, which, like any negative value, keeps the amount out of the request.
	 */
	private float amount;
	private int units;
	private String eventName;

	public DataObject() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFreeText() {
		return freeText;
	}

	public void setFreeText(String freeText) {
		this.freeText = freeText;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/** True when the currency is an ISO 4217 code. */
	public boolean isCurrenySupported() {
		try {
			// Currency.getInstance throws IllegalArgumentException for an unknown code and
			// NullPointerException for null; both are caught below and reported as false.
			Currency.getInstance(currency);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public int getUnits() {
		return units;
	}

	public void setUnits(int units) {
		this.units = units;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
}
