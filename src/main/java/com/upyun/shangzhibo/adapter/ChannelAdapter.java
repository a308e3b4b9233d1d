package com.upyun.shangzhibo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.bean.ChannelItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * 频道列表(ListView)适配器，每行显示封面、名称、开始时间、状态和横竖屏
 */
public class ChannelAdapter extends BaseAdapter {
    private final Context mContext;
    private ArrayList<ChannelItem> mDatalist = new ArrayList<>();

    public ChannelAdapter(Context context) {
        mContext = context;
    }

    public void setDatalist(ArrayList<ChannelItem> datalist) {
        mDatalist = datalist == null ? new ArrayList<>() : datalist;
    }

    @Override
    public int getCount() {
        return mDatalist.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return mDatalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_channel, parent, false);
        }
        bind(convertView, getItem(position));
        return convertView;
    }

    /**
     * Fills an item_channel row; ChannelAdapter2 binds its rows the same way.
     */
    static void bind(View row, ChannelItem item) {
        ((TextView) row.findViewById(R.id.tv_name)).setText(item.getName());
        ((TextView) row.findViewById(R.id.tv_mode)).setText(
                ChannelItem.MODE_VERTICAL.equals(item.getMode()) ? "竖屏" : "横屏");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(new SimpleTimeZone(0, "GMT"));
        String time = "";
        String status = "";
        try {
            Date start = format.parse(item.getStartedAt());
            Date end = format.parse(item.getEndedAt());
            Date now = new Date();
            time = new SimpleDateFormat("yyyy/MM/dd E HH:mm").format(start);
            status = now.before(start) ? "未开始" : now.before(end) ? "直播时段内" : "已结束";
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        ((TextView) row.findViewById(R.id.tv_time)).setText(time);
        ((TextView) row.findViewById(R.id.tv_status)).setText(status);
        ImageView cover = row.findViewById(R.id.img_cover);
        if (!TextUtils.isEmpty(item.getImgCover())) {
            Glide.with(cover.getContext()).load(item.getImgCover()).into(cover);
        }
    }
}
