/*
 * A FrameLayout that inflates the location-control layout into itself, exposes the my-location
 * button and its image, and pins itself to the bottom right of its parent. Enabling makes it
 * opaque and visible; disabling makes it transparent and INVISIBLE.
 */
package com.jalrolix.maps.v3.control.maptype;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.ColorInt;

import com.jalrolix.maps.v3.R$id;
import com.jalrolix.maps.v3.R$layout;

public final class LocationWidget extends FrameLayout {
  public ImageButton btnMyLocation;
  public ImageView imvLocation;
  public View view;

  public LocationWidget(Context context) {
    super(context);
    initialize(context);
  }

  public final void initialize(Context context) {
    // Runs before inflation so the widget starts visible and opaque.
    setEnabled(true);
    // Inflating with this as the parent attaches the layout and returns this widget, so view is
    // the widget itself.
    view = LayoutInflater.from(context).inflate(R$layout.location_control, this);
    btnMyLocation = view.findViewById(R$id.btnMyLocation);
    imvLocation = view.findViewById(R$id.imvLocation);
    // The params therefore position the whole widget in the map view. The margins are raw pixels:
    // 60 from the right and 150 from the bottom.
    final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    lp.rightMargin = 60;
    lp.bottomMargin = 150;
    view.setLayoutParams(lp);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (enabled) {
      setAlpha(1f);
      setVisibility(VISIBLE);
    } else {
      // INVISIBLE still takes layout space, unlike the GONE that LocationControl sets.
      setAlpha(0f);
      setVisibility(INVISIBLE);
    }
  }

  public ImageButton getBtnMyLocation() {
    return btnMyLocation;
  }

  public ImageView getLocationImage() {
    return imvLocation;
  }

  public void setImageColorTint(@ColorInt int color) {

    // On API levels below 21 this does nothing. mutate() gives this view its own drawable state,
    // so the tint does not spread to other users of the same resource.
    if (Build.VERSION.SDK_INT >= 21) {
      final Drawable image = this.imvLocation.getBackground();
      image.mutate().setTint(color);
    }
  }
}
