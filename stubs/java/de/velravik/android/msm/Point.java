// Stand-in for the vendor map engine's (MSM) Point; see README.md.
package de.velravik.android.msm;

/**
 * A point in whole internal coordinates (metres). The getters answer long, so products of two
 * coordinates (about 1e6 times 7e6 here) do not overflow.
 */
public class Point {

	private long x = 0;
	private long y = 0;

	public Point() {
	}

	public long getXCoord() {
		return x;
	}

	public long getYCoord() {
		return y;
	}

	public void setXCoord(long x) {
		this.x = x;
	}

	public void setYCoord(long y) {
		this.y = y;
	}
}
