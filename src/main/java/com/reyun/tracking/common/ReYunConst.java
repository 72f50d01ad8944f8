/*
 * Holds shared constants; BusinessType names the business that an observer instance is requested
 * for.
 */
package com.reyun.tracking.common;

public class ReYunConst {

	public enum BusinessType {
		Tracking
	}
}
