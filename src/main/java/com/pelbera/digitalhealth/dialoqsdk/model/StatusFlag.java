/*
 * Maps device status codes to named flags, each constant holding one bit: fromCode resolves one
 * exact code through a static table, while fromBitmap splits a combined bitmask into every flag
 * whose bit is set.
 */
package com.pelbera.digitalhealth.dialoqsdk.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public enum StatusFlag {
	unknown(0x0000),
	valid(0x0001),
	warningEndOfLine(0x0002),
	endOfLine(0x0004),
	doseAmountMeasurementError(0x0008),
	recoverableError(0x0010),
	unrecoverableError(0x0020),
	interruptedInjection(0x0040),
	pulsedInjection(0x0080),
	timedOutDose(0x0100),
	corruptedEntry(0x0200),
	bigDoseError(0x0400),
	drugTypeMeasurementError(0x0800);

	private static Map<Integer, StatusFlag> codeMap = new HashMap<>();

	static {
		for (StatusFlag statusFlag : StatusFlag.values()) {
			codeMap.put(statusFlag.code, statusFlag);
		}
	}

	public final int code;

	StatusFlag(int code) {
		this.code = code;
	}

	/**
	 * Only an exact single code matches; an absent or combined code such as 0x0003 gives null from
	 * the map, so the Optional falls back to unknown.
	 */
	public static StatusFlag fromCode(int code) {
		return Optional.of(codeMap).map(map -> map.get(code)).orElse(unknown);
	}

	public static StatusFlag[] fromBitmap(int code) {
		List<StatusFlag> statusFlags = new ArrayList<>();

		for (StatusFlag statusFlag : StatusFlag.values()) {
			// unknown has code 0, so it is never added; 0x0041 yields valid then
			// interruptedInjection, in declaration order.
			if ((statusFlag.code & code) != 0x0) {
				statusFlags.add(statusFlag);
			}
		}
		return statusFlags.toArray(new StatusFlag[0]);
	}
}
