package com.dalravik.modem;

/** 正负波的状态标识 **/
/* package */ enum Polarity {
	/**
	 * Set at sync; only edges in this direction close a bit.
	 */
	PLUS, // 标识正波
	MINUS // 标识负波
}
