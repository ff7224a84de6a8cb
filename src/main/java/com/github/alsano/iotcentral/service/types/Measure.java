package com.github.alsano.iotcentral.service.types;

/**
 * A measure of a template model: the field a device sends, its display name and its kind.
 */
public class Measure {

	private String field;
	private String displayName;
	private MeasureType type;

	public Measure(String field, String displayName, MeasureType type) {
		this.field = field;
		this.displayName = displayName;
		this.type = type;
	}

	public String getField() {
		return field;
	}

	public String getDisplayName() {
		return displayName;
	}

	public MeasureType getType() {
		return type;
	}

	public enum MeasureType {
		TELEMETRY, EVENT, STATE
	}

}
