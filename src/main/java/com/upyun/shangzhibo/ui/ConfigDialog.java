/*
 * Lets the user edit the shared streaming Config singleton: encoder type, bitrate, frame rate and
 * one of up to three capture resolutions. Construction fills the widgets from the current Config
 * and only then attaches listeners. Confirm writes the widget values back into Config, tells the
 * registered listener whether resolution or frame rate differ from the values seen at
 * construction, and dismisses. Dismissing drops the listener, so a listener must be set after
 * construction and before confirm to be notified.
 */
package com.upyun.shangzhibo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.upyun.hardware.Config;
import com.upyun.shangzhibo.R;
import com.xw.repo.BubbleSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigDialog extends Dialog implements View.OnClickListener {
    private TextView txt_close;
    private TextView txt_confirm;
    private TextView txt_frame_rate;
    private TextView txt_bitrate;
    private TextView txt_recover;
    private BubbleSeekBar seek_frame_rate;
    private BubbleSeekBar seek_bitrate;
    private RadioButton rb_hard;
    private RadioButton rb_soft;
    /**
     * Resolution choices in display order. Button i shows the i-th narrowest supported size, and
     * its tag holds that Config.Size.
     */
    private List<RadioButton> rbs = new ArrayList<RadioButton>();
    /**
     * Frame rate when the dialog opened, compared on confirm to report an fps change.
     */
    private int mOriginalFps;
    private Config.Size mOriginalSize;  //初始的分辨率


    private List<Config.Size> mSizes;
    private ConfigChangedListener mListener;

    public interface ConfigChangedListener{
        void OnChanged(boolean isResolutionChanged,boolean isFpsChanged);
    }

    public ConfigDialog (@NonNull Context context) {
        super(context);
        init();
    }

    public ConfigDialog (@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        init();
    }

    protected ConfigDialog (@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Runs from every constructor. Listeners are attached only at the end so that the setChecked
     * calls below do not fire the resolution listener, which would overwrite the saved bitrate
     * with a resolution default.
     */
    private void init(){
        setContentView(R.layout.dialog_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        txt_close= findViewById(R.id.txt_close);
        txt_confirm = findViewById(R.id.txt_confirm);
        txt_recover = findViewById(R.id.txt_recover);

        rb_hard = findViewById(R.id.rb_hard);
        rb_soft = findViewById(R.id.rb_soft);

        RadioButton rb_size1 = findViewById(R.id.rb_size1);
        RadioButton rb_size2 = findViewById(R.id.rb_size2);
        RadioButton rb_size3 = findViewById(R.id.rb_size3);

        txt_bitrate = findViewById(R.id.txt_bitrate);
        seek_bitrate = findViewById(R.id.seek_bitrate);
        txt_frame_rate = findViewById(R.id.txt_frame_rate);
        seek_frame_rate = findViewById(R.id.seek_frame_rate);

        rbs.add(rb_size1);
        rbs.add(rb_size2);
        rbs.add(rb_size3);

        // Slider units are hundreds of kbps: a stored 600000 bps gives 600000/1000/100 = 6, shown
        // as 600kbps.
        seek_bitrate.setProgress(Config.getInstance().bitRate/1000/100);
        seek_frame_rate.setProgress(Config.getInstance().fps);

        if(Config.getInstance().userSoft){
            rb_soft.setChecked(true);
        }else{
            rb_hard.setChecked(true);
        }
        mOriginalFps = Config.getInstance().fps;
        mSizes=Config.getInstance().supportSizes;
        // Sorts the Config's own supportSizes list in place by width, so rb_size1 gets the
        // narrowest size.
        Collections.sort(mSizes, new Comparator<Config.Size>(){
            @Override
            public int compare(Config.Size o1, Config.Size o2) {
                return o1.width-o2.width;
            }
        });
        for(int i=0;i<mSizes.size();++i) {
            // Only three buttons exist, so sizes beyond the third narrowest are not offered.
            if(i>=rbs.size()){
                break;
            }
            Config.Size size = mSizes.get(i);
            RadioButton rb = rbs.get(i);
            // Any 640-wide size is labelled 640x360 whatever its height.
            if(size.width==640){
                rb.setText("640x360");
            }else{
                rb.setText(size.width+"x"+size.height);
            }
            rb.setVisibility(View.VISIBLE);
            // With no size configured yet, the narrowest size is preselected and recorded as the
            // original size.
            if(Config.getInstance().size==null){
                if(i==0){
                    rb.setChecked(true);
                    mOriginalSize = size;
                }
            }else{
                if(Config.getInstance().size.width==size.width&&Config.getInstance().size.height==size.height){
                    rb.setChecked(true);
                    mOriginalSize = size;
                }
            }
            rb.setTag(size);
        }

        // The slider maps to two rates: 22 or below means 15FPS and above means 30FPS, so 20 shows
        // 15FPS and 23 shows 30FPS. saveConfig uses the same threshold.
        if(seek_frame_rate.getProgress()<=22){
            txt_frame_rate.setText("15FPS");
        }else{
            txt_frame_rate.setText("30FPS");
        }

        txt_bitrate.setText(seek_bitrate.getProgress()*100+"kbps");

        setListener();
    }

    private void setListener(){
        txt_close.setOnClickListener(this);
        txt_recover.setOnClickListener(this);
        txt_confirm.setOnClickListener(this);
        seek_bitrate.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter(){
            public void onProgressChanged(int progress, float progressFloat) {
                super.onProgressChanged(progress, progressFloat);
                txt_bitrate.setText(progress*100+"kbps");
            }
        });
        seek_frame_rate.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter(){
            // The frame rate label is refreshed only when the finger lifts, not while dragging.
            public void getProgressOnActionUp(int progress, float progressFloat) {
                super.getProgressOnActionUp(progress, progressFloat);
                if(progress<=22){
                    txt_frame_rate.setText("15FPS");
                }else{
                    txt_frame_rate.setText("30FPS");
                }
            }
        });
        for(int i=0;i<rbs.size();++i){
            final RadioButton rb = rbs.get(i);
            rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        Config.Size size = (Config.Size) rb.getTag();
                        // Picking a resolution resets the bitrate to its default. A width of 1280
                        // or more gives 12 (1200kbps), 960 to 1279 gives 9 (900kbps), and narrower
                        // gives 6 (600kbps).
                        if(size.width>=1280){
                            seek_bitrate.setProgress(12f);
                        }else if(size.width>=960){
                            seek_bitrate.setProgress(9);
                        }else{
                            seek_bitrate.setProgress(6);
                        }
                    }
                }
            });
        }
    }




    public void setConfigChangedListener(ConfigChangedListener listener){
        mListener=listener;
    }

    @Override
    public void onClick (View v) {
        switch(v.getId()){
            case R.id.txt_close:
                dismiss();
                break;
            case R.id.txt_confirm:
                saveConfig();
                break;
            case R.id.txt_recover:
                recover();
                break;
        }
    }

    /**
     * Restores the defaults of hard encoding, 15 fps and 600 kbps, and leaves the resolution
     * choice unchanged. The labels are set directly because the frame rate label otherwise changes
     * only on touch release.
     */
    private void recover(){
        rb_hard.setChecked(true);
        txt_frame_rate.setText("15FPS");
        txt_bitrate.setText("600kbps");
        seek_bitrate.setProgress(6);
        seek_frame_rate.setProgress(15);
    }

    private void saveConfig(){
        Config config = Config.getInstance();
        config.userSoft= rb_soft.isChecked();
        // Converts back to bps, so progress 9 becomes 9*100*1000 = 900000.
        config.bitRate=seek_bitrate.getProgress()*100*1000;
        if(seek_frame_rate.getProgress()>22){
            config.fps=30;
        }else{
            config.fps=15;
        }
        // If no button is checked, config.size keeps its previous value.
        if(rbs!=null){
            for(RadioButton rb : rbs){
                if(rb.isChecked()){
                    config.size = (Config.Size) rb.getTag();
                    break;
                }
            }
        }


        if(config.size!=null){
            Log.i("config","userSoft:"+config.userSoft+" bitRate:"+config.bitRate+" width:"+config.size.width+
                    " height:"+config.size.height);
        }
        if(mListener!=null){
            // A resolution change is assumed unless both sizes are known and match in width and
            // height.
            boolean isResolutionChange=true;
            if(config.size!=null&&mOriginalSize!=null){
                if(config.size.height==mOriginalSize.height&&config.size.width==mOriginalSize.width){
                    isResolutionChange=false;
                }
            }

            boolean isFpsChange=false;
            if(config.fps!=mOriginalFps){
                isFpsChange=true;
            }

            // Called before dismiss, because dismiss clears mListener.
            mListener.OnChanged(isResolutionChange,isFpsChange);
        }
        dismiss();
    }

    @Override
    public void dismiss () {
        super.dismiss();
        mListener=null;
        mSizes=null;
    }
}
