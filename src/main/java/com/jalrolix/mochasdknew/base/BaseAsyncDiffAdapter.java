package com.jalrolix.mochasdknew.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * A list adapter whose rows are replaced with submitList: the difference to the shown list is
 * worked out off the main thread with the subclass's itemsTheSame / contentItemsTheSame, and rows
 * are bound through bindViewHolderWithPayload.
 */
public abstract class BaseAsyncDiffAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final AsyncListDiffer<Object> differ = new AsyncListDiffer<>(this, new DiffUtil.ItemCallback<Object>() {
        @Override
        public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return itemsTheSame(oldItem, newItem);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
            return contentItemsTheSame(oldItem, newItem);
        }
    });

    public abstract boolean itemsTheSame(Object oldItem, Object newItem);

    public abstract boolean contentItemsTheSame(Object oldItem, Object newItem);

    public abstract void bindViewHolderWithPayload(VH holder, int position, List<Object> payloads);

    /**
     * The list shown now (read-only); empty before the first submit or after submitting null.
     */
    public List<Object> getCurrentList() {
        return differ.getCurrentList();
    }

    /**
     * The caller's list itself is shown: a caller that removes a row from it tells the adapter with notifyItemRemoved.
     */
    @SuppressWarnings("unchecked")
    public void submitList(List<?> list) {
        differ.submitList((List<Object>) list);
    }

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        bindViewHolderWithPayload(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position, @NonNull List<Object> payloads) {
        bindViewHolderWithPayload(holder, position, payloads);
    }
}
