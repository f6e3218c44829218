package com.ixreno;

public class CPos {
	public int x;
	public int y;

	public CPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Clamps a point to the circle of radius r around (R, R). For example, R=100, r=50,
	 * p=(200,100) gives l=100 and a result of (150,100).
	 */
	public static CPos dealXY(CPos p, int R, int r) {
		CPos rp = new CPos(p.x, p.y);
		double l = Math.sqrt(Math.abs(p.x - R) * Math.abs(p.x - R)
				+ Math.abs(p.y - R) * Math.abs(p.y - R));
		// Points farther than r from the centre (R, R) are pulled onto that circle
		if (l > r) {
			rp.x = (int) (R + (double) (p.x - R) * r / l);
			rp.y = (int) (R + (double) (p.y - R) * r / l);
		}
		return rp;
	}

	/**
	 * r is both the centre coordinate and the radius. A point exactly on the circle counts as
	 * outside.
	 */
	public static boolean isOut(int x, int y, int r) {
		double l = Math.sqrt(Math.abs(x - r) * Math.abs(x - r)
				+ Math.abs(y - r) * Math.abs(y - r));
		return l >= r;
	}

}
