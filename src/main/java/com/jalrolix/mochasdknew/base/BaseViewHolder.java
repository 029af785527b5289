package com.jalrolix.mochasdknew.base;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Written in Java so that Kotlin rows may override bindObject with a nullable or a non-null
 * parameter, and read the bound item as `data` or `getData()`.
 */
public class BaseViewHolder<O> extends RecyclerView.ViewHolder {

    public Context context;
    public Resources resources;

    private O data = null;

    /**
     * Context and resources are read once from the view at construction.
     */
    public BaseViewHolder(View view) {
        super(view);
        context = view.getContext();
        resources = context.getResources();
    }

    public O getData() {
        return data;
    }

    public void setData(O data) {
        this.data = data;
    }

    public void bindObject(O data) {
        this.data = data;
    }

    /**
     * The cast is erased at runtime, so a wrong type fails only later, where data is used as O.
     */
    @SuppressWarnings("unchecked")
    public void bindAny(Object data) {
        this.data = (O) data;
    }

    public String getString(int idString) {
        return resources.getString(idString);
    }
}
