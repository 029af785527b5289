/*
 * String resource identifiers for the titles that the map-type widget shows for each known style.
 */
package com.jalrolix.maps.v3;

public final class R$string {
	public static final int vtmap_admin;
	public static final int vtmap_gsat;
	public static final int vtmap_gtrans;
	public static final int vtmap_trans;
	
	static {
		vtmap_admin = 2131886989;
		vtmap_gsat = 2131886990;
		vtmap_gtrans = 2131886991;
		vtmap_trans = 2131886992;
	}
}
