/*
 * Header row for an EasyRecyclerView list that shows the signed-in agent's avatar and name and
 * offers a logout control. onCreateView inflates the layout, onBindView looks up the views and
 * wires the logout icon to the listener, and updateAgent then fills them in. updateAgent relies on
 * onBindView having run first, since that is where the view fields are assigned.
 */
package com.upyun.shangzhibo.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.upyun.shangzhibo.R;
import com.upyun.shangzhibo.bean.Agent;

public class HeadView implements RecyclerArrayAdapter.ItemView {
    private ImageView img_avatar;
    private TextView name;
    private View iv_logout;
    private TextView subagent_name;

    private final OnLogoutListener onLogoutListener;

    public HeadView(OnLogoutListener onLogoutListener) {
        this.onLogoutListener = onLogoutListener;
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        return View.inflate(parent.getContext(), R.layout.layout_list_head, null);
    }

    @Override
    public void onBindView(View headerView) {
        img_avatar = headerView.findViewById(R.id.img_avatar);
        name = headerView.findViewById(R.id.name);
        iv_logout = headerView.findViewById(R.id.iv_logout);
        subagent_name = headerView.findViewById(R.id.subagent_name);
        // A null listener is allowed, and clicking then does nothing.
        iv_logout.setOnClickListener(view -> {
            if (onLogoutListener != null) {
                onLogoutListener.onLogout();
            }
        });
    }

    /**
     * Treats a null getSubAgent as not a sub-agent. A sub-agent shows its username plus a badge
     * holding the first character (username "x1" shows "x"); others show their nickname and, when
     * the avatar URL is not empty, load it with Glide.
     */
    public void updateAgent(Agent agent) {
        if (agent.getSubAgent() != null && agent.getSubAgent()) {
            name.setText(agent.getUsername());
            if (!TextUtils.isEmpty(agent.getUsername())) {
                subagent_name.setVisibility(View.VISIBLE);
                subagent_name.setText(agent.getUsername().substring(0, 1));
            }
        } else {
            if (!TextUtils.isEmpty(agent.getAvatar())) {
                Glide.with(img_avatar.getContext()).load(agent.getAvatar()).into(img_avatar);
            }
            name.setText(agent.getNickname());
        }
    }

    public interface OnLogoutListener {
        void onLogout();
    }
}
