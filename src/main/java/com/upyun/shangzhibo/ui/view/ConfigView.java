/*
 * Settings panel for live-stream options, built from the dialog_settings layout and shown or
 * hidden by changing its own visibility. show refreshes the bitrate label, attaches the click and
 * seek listeners and makes the panel visible. Close and confirm both hide it through dismiss,
 * which also clears the change listener, so the listener must be set again before each use.
 * recover resets the encoder, frame-rate and size radio buttons.
 */
package com.upyun.shangzhibo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.upyun.shangzhibo.R;
import com.xw.repo.BubbleSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择直播配置布局
 */

public class ConfigView extends FrameLayout implements View.OnClickListener {

    private RadioButton rb_hard;
    private RadioButton rb_soft;
    private BubbleSeekBar seek_bitrate;
    private BubbleSeekBar seek_filter;
    private TextView txt_bitrate;
    private TextView txt_close;
    private TextView txt_confirm;
    private TextView txt_recover;
    private RadioButton fps25;
    private RadioButton fps30;
    /**
     * Three size buttons in layout order, kept together so recover can walk them by index.
     */
    private List<RadioButton> rbs = new ArrayList<>();
    private ConfigChangedListener mListener;
    private int mOriginalFps;

    public ConfigView(Context context) {
        super(context);
        init(R.layout.dialog_settings);
    }

    public ConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.dialog_settings);
    }

    public ConfigView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(R.layout.dialog_settings);
    }

    private void init(int layout) {
        LayoutInflater.from(getContext()).inflate(layout, this, true);
        txt_close = findViewById(R.id.txt_close);
        txt_confirm = findViewById(R.id.txt_confirm);
        txt_recover = findViewById(R.id.txt_recover);
        rb_hard = findViewById(R.id.rb_hard);
        rb_soft = findViewById(R.id.rb_soft);
        RadioButton rb_size1 = findViewById(R.id.rb_size1);
        RadioButton rb_size2 = findViewById(R.id.rb_size2);
        RadioButton rb_size3 = findViewById(R.id.rb_size3);
        txt_bitrate = findViewById(R.id.txt_bitrate);
        seek_bitrate = findViewById(R.id.seek_bitrate);
        seek_filter = findViewById(R.id.seek_filter);
        fps25 = findViewById(R.id.fps25);
        fps30 = findViewById(R.id.fps30);
        rbs.add(rb_size1);
        rbs.add(rb_size2);
        rbs.add(rb_size3);
    }

    /**
     * The label is the seek progress times 100, so progress 15 reads "1500kbps"; the seek listener
     * keeps it in step afterwards.
     */
    public void show() {
        txt_bitrate.setText((seek_bitrate.getProgress() * 100) + "kbps");
        setListener();
        setVisibility(VISIBLE);
    }

    /**
     * Called on every show; each set call replaces the listener already on that view, so listeners
     * do not pile up.
     */
    private void setListener() {
        txt_close.setOnClickListener(this);
        txt_recover.setOnClickListener(this);
        txt_confirm.setOnClickListener(this);
        seek_bitrate.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                super.onProgressChanged(progress, progressFloat);
                txt_bitrate.setText((progress * 100) + "kbps");
            }
        });
        for (int i = 0; i < rbs.size(); i++) {
            RadioButton rb = rbs.get(i);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                }
            });
        }
    }

    public void setConfigChangedListener(ConfigChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_close:
                dismiss();
                break;
            case R.id.txt_recover:
                recover();
                break;
            case R.id.txt_confirm:
                saveConfig();
                break;
        }
    }

    /**
     * Walks the size buttons from the last down to index 1 and checks the first one currently
     * shown. Index 0 is never picked, and if neither later button is shown the size choice stays
     * as it was.
     */
    private void recover() {
        if (rbs.size() > 0) {
            for (int i = rbs.size() - 1; i > 0; i--) {
                RadioButton rb = rbs.get(i);
                if (rb.isShown()) {
                    rb.setChecked(true);
                    break;
                }
            }
        }
        rb_hard.setChecked(true);
        fps25.setChecked(true);
    }

    private void saveConfig() {
        dismiss();
    }

    /**
     * Clearing mListener means a caller must register again after each dismissal.
     */
    public void dismiss() {
        setVisibility(GONE);
        mListener = null;
    }

    public interface ConfigChangedListener {
        void OnChanged(boolean isHardEncode, boolean isHigh);
    }

}
