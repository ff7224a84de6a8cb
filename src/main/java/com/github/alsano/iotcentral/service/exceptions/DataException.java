/*
 * Checked exception that can carry an optional code from the nested enum, which pairs each name
 * with an integer, mostly HTTP status values. The int constructor maps a raw status through the
 * enum's reverse lookup table, which the static block builds once, so getCode returns null when no
 * code was given or when the integer has no match.
 */
package com.github.alsano.iotcentral.service.exceptions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class DataException extends Exception {

	private static final long serialVersionUID = 1L;
	private IOTCENTRAL_DATA_EXCEPTION_CODES code;

	public DataException(String message, Throwable cause, IOTCENTRAL_DATA_EXCEPTION_CODES code) {
		super(message, cause);
		this.code = code;
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, IOTCENTRAL_DATA_EXCEPTION_CODES code) {
		super(message);
		this.code = code;
	}

	/**
	 * A status such as 409 becomes CONFLICT here, while 404 or 204 leaves the code null.
	 */
	public DataException(String message, int code) {
		super(message);
		this.code = IOTCENTRAL_DATA_EXCEPTION_CODES.getCode(code);
	}

	public IOTCENTRAL_DATA_EXCEPTION_CODES getCode() {
		return this.code;
	}

	public enum IOTCENTRAL_DATA_EXCEPTION_CODES {
		IOEXCEPTION(1), CONFLICT(409), WRONG_PARAMETERS(400), UNAUTHORIZED(401), UNKNOWN_ERROR(500);

		private final int code;
		/**
		 * Filled once, when the enum class loads, so lookups never change afterwards.
		 */
		private static final Map<Integer, IOTCENTRAL_DATA_EXCEPTION_CODES> reverseLookup = new HashMap<>();
		static {
			for (IOTCENTRAL_DATA_EXCEPTION_CODES type : EnumSet.allOf(IOTCENTRAL_DATA_EXCEPTION_CODES.class)) {
				reverseLookup.put(type.code, type);
			}
		}

		private IOTCENTRAL_DATA_EXCEPTION_CODES(int code) {
			this.code = code;
		}

		public int getCode() {
			return this.code;
		}

		public static IOTCENTRAL_DATA_EXCEPTION_CODES getCode(int code) {
			return reverseLookup.get(code);
		}
	}

}
