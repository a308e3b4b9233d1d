// Stands in for com.jude.easyrecyclerview's RecyclerArrayAdapter (not served by any registry): a
// list adapter with header rows and a load-more / no-more footer after the data.
package com.jude.easyrecyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RecyclerArrayAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    // Header i has view type -1 - i; the footer has one of these two.
    private static final int TYPE_MORE = -1000;
    private static final int TYPE_NO_MORE = -1001;

    private final List<T> mObjects = new ArrayList<>();
    private final List<ItemView> headers = new ArrayList<>();
    private int moreRes;
    private int noMoreRes;
    private OnMoreListener onMoreListener;
    private boolean noMore;
    private boolean loading;
    private OnItemClickListener onItemClickListener;

    /**
     * The context is ignored in this stub, while the library's adapter keeps it and returns it
     * from getContext().
     */
    public RecyclerArrayAdapter(Context context) {
    }

    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public void addHeader(ItemView view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void setMore(int layoutRes, OnMoreListener listener) {
        moreRes = layoutRes;
        onMoreListener = listener;
        notifyDataSetChanged();
    }

    public void setNoMore(int layoutRes) {
        noMoreRes = layoutRes;
        notifyDataSetChanged();
    }

    /**
     * An empty collection means the last page was reached, so the footer shows the no-more row.
     */
    public void addAll(Collection<? extends T> collection) {
        loading = false;
        noMore = collection.isEmpty();
        mObjects.addAll(collection);
        notifyDataSetChanged();
    }

    public void clear() {
        mObjects.clear();
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mObjects.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private int footerType() {
        if (noMore) {
            return noMoreRes != 0 ? TYPE_NO_MORE : 0;
        }
        return moreRes != 0 ? TYPE_MORE : 0;
    }

    @Override
    public int getItemCount() {
        return headers.size() + mObjects.size() + (footerType() != 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            // Headers take types -1, -2 and so on by position, where the library uses each
            // header's hashCode as its view type.
            return -1 - position;
        }
        if (position >= headers.size() + mObjects.size()) {
            return footerType();
        }
        return 0;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MORE || viewType == TYPE_NO_MORE) {
            int res = viewType == TYPE_MORE ? moreRes : noMoreRes;
            return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(res, parent, false));
        }
        if (viewType < 0) {
            return new BaseViewHolder(headers.get(-1 - viewType).onCreateView(parent));
        }
        BaseViewHolder holder = OnCreateViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(holder.getAdapterPosition() - headers.size());
            }
        });
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_MORE) {
            // The footer came into view: ask for the next page once until addAll answers.
            if (!loading && onMoreListener != null) {
                loading = true;
                onMoreListener.onMoreShow();
            }
        } else if (type < 0 && type != TYPE_NO_MORE) {
            headers.get(-1 - type).onBindView(holder.itemView);
        } else if (type >= 0) {
            holder.setData(getItem(position - headers.size()));
        }
    }

    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    public interface OnMoreListener {
        void onMoreShow();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
