/*
 * A FrameLayout that inflates the map-type layout into itself, holds the image and title that the
 * controller sets for the current style, and places itself at the top end of its parent. Enabling
 * makes it opaque and visible; disabling makes it transparent and INVISIBLE.
 */
package com.jalrolix.maps.v3.control.maptype;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.cardview.widget.CardView;

import com.jalrolix.maps.v3.R$id;
import com.jalrolix.maps.v3.R$layout;

/**
 * A widget to display the current map type
 */
public final class MapTypeWidget extends FrameLayout {
  public ImageView mapTypeView;
  public CardView parentLayout;
  public TextView tvTitle;
  public View view;

  public MapTypeWidget(Context context) {
    super(context);
    initialize(context);
  }


  public final void initialize(Context context) {
    // Runs before inflation so the widget starts visible and opaque.
    setEnabled(true);
    view = LayoutInflater.from(context).inflate(R$layout.maptype_control, this);
    mapTypeView = view.findViewById(R$id.mapTypeView);
    parentLayout = view.findViewById(R$id.parentLayout);
    tvTitle = view.findViewById(R$id.tvTitle);
    // Inflating with this as the parent returns this widget, so the card's params from the layout,
    // with top-end gravity added, position the whole widget in the map view.
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) parentLayout.getLayoutParams();
    lp.gravity = Gravity.TOP | Gravity.END;
    view.setLayoutParams(lp);
  }


  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      setAlpha(1f);
      setVisibility(VISIBLE);
    } else {
      setAlpha(0f);
      // INVISIBLE still takes layout space, unlike the GONE that MapTypeControl sets.
      setVisibility(INVISIBLE);
    }
  }

  public void setMapTypeViewImage(@DrawableRes int image) {
    // Sets the image as the view's background, not its source drawable.
    mapTypeView.setBackgroundResource(image);
  }

  public void setMapTypeTitle(String title) {
    tvTitle.setText(title);
  }

  public Drawable getMapTypeViewImage() {
    // getDrawable reads the source image, a separate slot from the background that
    // setMapTypeViewImage sets.
    return mapTypeView.getDrawable();
  }
}
