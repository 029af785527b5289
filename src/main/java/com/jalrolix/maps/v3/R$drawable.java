/*
 * Integer resource identifiers for the four layer icons that the map-type control shows for known
 * styles.
 */
package com.jalrolix.maps.v3;

public final class R$drawable {
	public static final int layer_gsat;
	public static final int layer_gtrans;
	public static final int layer_vadmin;
	public static final int layer_vtrans;
	
	static {
		layer_gsat = 2131231040;
		layer_gtrans = 2131231041;
		layer_vadmin = 2131231042;
		layer_vtrans = 2131231043;
	}
}
