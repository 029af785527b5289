/*
 * Holds the integer resource identifier for the my-location accuracy color.
 */
package com.jalrolix.maps.v3;

public final class R$color {
	public static final int my_location_color;
	
	static {
		my_location_color = 2131100006;
	}
}
