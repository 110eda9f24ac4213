package com.dalravik.modem;

/** 正波上升下降标识 **/
/* package */ enum Slope {
	/**
	 * The starting value, so the first measured slope always counts as a change.
	 */
	SLOPE_UNKNOWN, 
	SLOPE_RISING, // 上升
	SLOPE_FALLING // 下降
}
