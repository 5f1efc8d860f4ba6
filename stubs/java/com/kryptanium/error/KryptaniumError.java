// Stand-in for the maker's error base (com.kryptanium.error): what failed, why, and what to do.
package com.kryptanium.error;

public class KryptaniumError {
	public int code;
	public String description;
	public String failureReason;
	public String recoverySuggestion;
	public Object context;

	public KryptaniumError(int code, String description, String failureReason, String recoverySuggestion) {
		this.code = code;
		this.description = description;
		this.failureReason = failureReason;
		this.recoverySuggestion = recoverySuggestion;
	}

	@Override
	public String toString() {
		return code + " " + description;
	}
}
