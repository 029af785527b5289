/*
 * Layout resource identifiers inflated by the location widget and the map-type widget.
 */
package com.jalrolix.maps.v3;

public final class R$layout {
	public static final int location_control;
	public static final int maptype_control;
	
	static {
		location_control = 2131558479;
		maptype_control = 2131558485;
	}
}
