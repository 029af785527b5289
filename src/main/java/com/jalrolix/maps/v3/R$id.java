/*
 * Integer view identifiers used to find the location button and its image, and the map-type
 * widget's image, card and title.
 */
package com.jalrolix.maps.v3;

public final class R$id {
	public static final int btnMyLocation;
	public static final int imvLocation;
	public static final int mapTypeView;
	public static final int parentLayout;
	public static final int tvTitle;
	
	static {
		btnMyLocation = 2131361958;
		imvLocation = 2131362296;
		mapTypeView = 2131362373;
		parentLayout = 2131362493;
		tvTitle = 2131362826;
	}
}
