package com.upyun.shangzhibo.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.bean.ChannelItem;

/**
 * 首页频道列表适配器，行布局与ChannelAdapter相同
 */
public class ChannelAdapter2 extends RecyclerArrayAdapter<ChannelItem> {

    public ChannelAdapter2(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<ChannelItem>(parent, R.layout.item_channel) {
            @Override
            public void setData(ChannelItem data) {
                ChannelAdapter.bind(itemView, data);
            }
        };
    }
}
