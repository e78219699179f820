package com.dralerio.djremixaw;

/**
 * The stage or outcome of a playlist manager's last request; the managers keep its name in their
 * preferences and send it in their broadcasts.
 */
public enum LoadStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
