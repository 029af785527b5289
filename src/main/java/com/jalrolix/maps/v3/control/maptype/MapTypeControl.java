/*
 * Adds a button that cycles the map through a list of style files and shows an icon and title for
 * the current one. The list starts with two style names. addToMap takes the loaded style's file
 * name from its URI, inserts it at the front if it is unknown, and records its index. Each click
 * advances the index with wrap-around and loads that style; only when loading finishes does it
 * notify the listener and update the icon. addToMap must run first, because it creates the widget
 * and stores the context that the icon update uses.
 */
package com.jalrolix.maps.v3.control.maptype;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.jalrolix.maps.v3.R$drawable;
import com.jalrolix.maps.v3.R$string;
import com.jalrolix.vtmsdk.maps.MapView;
import com.jalrolix.vtmsdk.maps.Style;
import com.jalrolix.vtmsdk.maps.VTMap;

import java.util.ArrayList;
import java.util.List;

public class MapTypeControl {
  public final MapView mapView;
  public Context context;
  public MapTypeWidget mapTypeWidget;
  public boolean enabled = true;
  /**
   * Style names cycled in order; grows by one entry for each unknown name passed to
   * updateCurrentMapTypeSelected.
   */
  public List<String> listStyle = new ArrayList<>();
  public final VTMap vtMap;
  /**
   * Index into listStyle of the style shown; the click handler keeps it below the list size, and
   * setMapTypeView checks it again.
   */
  public int INDEX_MAP_TYPE_SELECTED = 0;
  public OnMapTypeChangedListener onMapTypeChangedListener;


  public MapTypeControl(MapView mapView, VTMap vtMap) {
    super();
    this.mapView = mapView;
    this.vtMap = vtMap;
    listStyle.add("v4-style.json");
    listStyle.add("v4-style-admin.json");
  }

  public MapTypeWidget addToMap(Context context) {
    this.context = context;
    if (mapTypeWidget != null)
      this.mapView.removeView(mapTypeWidget);
    mapTypeWidget = new MapTypeWidget(context);

    this.mapView.addView(mapTypeWidget);
    vtMap.getUiSettings().setCompassEnabled(false);
    this.mapTypeWidget.setVisibility(enabled ? View.VISIBLE : View.GONE);
    mapTypeWidget.setOnClickListener(createMapTypeViewClickListener());
    // Takes the text between the last '/' and '?access_token=' in the style URI. Example:
    // ".../styles/v4-style.json?access_token=x" gives "v4-style.json". The URI must contain that
    // query after the last '/', or substring throws.
    String styleName = vtMap.getStyle().getUri().substring(vtMap.getStyle().getUri().lastIndexOf("/") + 1,
        vtMap.getStyle().getUri().indexOf("?access_token="));
    updateCurrentMapTypeSelected(styleName);
    return mapTypeWidget;
  }

  public void updateCurrentMapTypeSelected(String selectedStyleName) {
    // An empty list leaves the index and the icon unchanged.
    if (listStyle == null || listStyle.isEmpty())
      return;
    if (!listStyle.contains(selectedStyleName)) {
      // An unknown style goes to the front, so the loop below finds it at index 0 and the other
      // entries shift up by one.
      listStyle.add(0, selectedStyleName);
    }
    INDEX_MAP_TYPE_SELECTED = 0;
    int i = 0;
    for (String style : listStyle) {
      if (selectedStyleName.equals(style)) {
        INDEX_MAP_TYPE_SELECTED = i;
        updateMapTypeIcon(style);
        break;
      }
      i++;
    }
  }

  public final View.OnClickListener createMapTypeViewClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Example: with three styles and the index at 2, a click wraps the index to 0.
        INDEX_MAP_TYPE_SELECTED++;
        if (INDEX_MAP_TYPE_SELECTED >= listStyle.size()) {
          INDEX_MAP_TYPE_SELECTED = 0;
        }
        setMapTypeView();
      }
    };
  }

  public final void setMapTypeView() {
    // The list is public, so the index is checked again against its current size before use.
    if (listStyle.size() != 0 && listStyle.size() > INDEX_MAP_TYPE_SELECTED) {
      String styleUrl = listStyle.get(INDEX_MAP_TYPE_SELECTED);

      // The icon changes only in the loaded callback, so it follows the style that was actually
      // applied.
      vtMap.setStyle(styleUrl, new Style.OnStyleLoaded() {
        @Override
        public void onStyleLoaded(@NonNull Style style) {
          if (onMapTypeChangedListener != null)
            onMapTypeChangedListener.onMapTypeChanged(style);
          updateMapTypeIcon(styleUrl);
        }
      });
    }
  }

  /**
   * Any name that matches none of these, including one inserted from the loaded style, falls back
   * to the transport icon and title.
   */
  public final void updateMapTypeIcon(String styleUrl) {
    if (styleUrl.equals("v4-style.json")) {
      mapTypeWidget.setMapTypeViewImage(R$drawable.layer_vtrans);
      mapTypeWidget.setMapTypeTitle(context.getResources().getString(R$string.vtmap_trans));
    } else if (styleUrl.equals("v4-style-admin.json")) {
      mapTypeWidget.setMapTypeViewImage(R$drawable.layer_vadmin);
      mapTypeWidget.setMapTypeTitle(context.getResources().getString(R$string.vtmap_admin));
    } else if (styleUrl.equals("v4-gsat_style.json")) {
      mapTypeWidget.setMapTypeViewImage(R$drawable.layer_gsat);
      mapTypeWidget.setMapTypeTitle(context.getResources().getString(R$string.vtmap_gsat));
    } else if (styleUrl.equals("v4-gtrans_style.json")) {
      mapTypeWidget.setMapTypeViewImage(R$drawable.layer_gtrans);
      mapTypeWidget.setMapTypeTitle(context.getResources().getString(R$string.vtmap_gtrans));
    } else {
      mapTypeWidget.setMapTypeViewImage(R$drawable.layer_vtrans);
      mapTypeWidget.setMapTypeTitle(context.getResources().getString(R$string.vtmap_trans));
    }
  }

  static public interface OnMapTypeChangedListener {
    /**
     * Call when the map style has been changed
     */
    void onMapTypeChanged(Style style);


  }
}
