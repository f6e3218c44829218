/*
 * Integer pixel position on the colour wheel, produced by HSVUtils.getPos.
 */
package com.ixreno;

public class HSVPos {
	public int x;
	public int y;

	HSVPos(int _x, int _y) {
		x = _x;
		y = _y;
	}
}
