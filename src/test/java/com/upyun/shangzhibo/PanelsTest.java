/*
 * Tests the configuration panels and two UI helpers on a bare Activity, without logging in.
 * ConfigDialog and ConfigView are checked against Config.getInstance(), a shared object whose
 * fields each test sets before opening, and the test that empties supportSizes puts the list back
 * in finally. The dialog's listener records its two flags in changed[0] (size) and changed[1]
 * (fps), and changed[2] marks that it was called at all. Also checked are the progress bar of
 * StatementActivity's web view and KeyboardUtil, using Robolectric's input-method shadow.
 */
package com.upyun.shangzhibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.upyun.hardware.Config;
import com.upyun.shangzhibo.ui.ConfigDialog;
import com.upyun.shangzhibo.ui.StatementActivity;
import com.upyun.shangzhibo.ui.view.ConfigView;
import com.upyun.shangzhibo.util.KeyboardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /**
     * JUnit creates a new instance per test, so the activity and changed start fresh while config
     * stays the same shared object.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Config config = Config.getInstance();
    private final boolean[] changed = new boolean[3];

    /**
     * Each call builds a new dialog whose listener overwrites changed, so within one test
     * changed[2] stays true once any listener has fired.
     */
    private ConfigDialog open() {
        ConfigDialog dialog = new ConfigDialog(activity);
        dialog.setConfigChangedListener((size, fps) -> {
            changed[0] = size;
            changed[1] = fps;
            changed[2] = true;
        });
        dialog.show();
        return dialog;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean checked(Object view) {
        return ((CompoundButton) view).isChecked();
    }

    @Test
    public void configDialogShowsConfigAndConfirmSavesIt() {
        config.size = new Config.Size(960, 540);
        config.bitRate = 900000;
        config.fps = 30;
        config.userSoft = true;
        ConfigDialog dialog = open();
        // A saved 960x540 size checks the second size button, and the labels show 900kbps and
        // 30FPS from the saved values.
        assertTrue(checked(dialog.findViewById(R.id.rb_size2)));
        assertEquals("960x540", text(dialog.findViewById(R.id.rb_size2)));
        assertTrue(checked(dialog.findViewById(R.id.rb_soft)));
        assertEquals("900kbps", text(dialog.findViewById(R.id.txt_bitrate)));
        assertEquals("30FPS", text(dialog.findViewById(R.id.txt_frame_rate)));

        dialog.findViewById(R.id.rb_size3).performClick();
        // Picking the third size resets the bitrate label to 1200kbps.
        assertEquals("1200kbps", text(dialog.findViewById(R.id.txt_bitrate)));
        ((SeekBar) dialog.findViewById(R.id.seek_frame_rate)).setProgress(22);
        dialog.findViewById(R.id.txt_confirm).performClick();
        assertEquals(1280, config.size.width);
        assertEquals(1200000, config.bitRate);
        // Frame-rate slider position 22 is saved as 15 fps, and the 1200kbps label is saved as
        // 1200000.
        assertEquals(15, config.fps);
        assertTrue(changed[0] && changed[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void configDialogCloseKeepsConfigAndRecoverResetsTheControls() {
        config.size = null;
        config.bitRate = 1500000;
        config.fps = 30;
        config.userSoft = true;
        ConfigDialog dialog = open();
        ((SeekBar) dialog.findViewById(R.id.seek_bitrate)).setProgress(3);
        // Closing discards the slider change to position 3: the bitrate stays at 1500000 and the
        // listener is not called.
        dialog.findViewById(R.id.txt_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1500000, config.bitRate);
        assertFalse(changed[2]);

        dialog = open();
        // With no saved size the first size button is checked.
        assertTrue(checked(dialog.findViewById(R.id.rb_size1)));
        dialog.findViewById(R.id.txt_recover).performClick();
        // Recover restores hardware encoding and 15FPS on the controls; nothing is saved until
        // confirm.
        assertTrue(checked(dialog.findViewById(R.id.rb_hard)));
        assertEquals("15FPS", text(dialog.findViewById(R.id.txt_frame_rate)));
        dialog.findViewById(R.id.txt_confirm).performClick();
        assertEquals(600000, config.bitRate);
        assertEquals(640, config.size.width);
        assertFalse(config.userSoft);
        // After recover, confirm saves 600000 and width 640; the listener reports the fps changed
        // (30 to 15) but not the size.
        assertTrue(!changed[0] && changed[1]);

        // No size to offer and none saved: confirm still tells the listener and closes.
        java.util.List<Config.Size> sizes = config.supportSizes;
        config.supportSizes = new java.util.ArrayList<>();
        config.size = null;
        try {
            dialog = open();
            dialog.findViewById(R.id.txt_confirm).performClick();
            // With no sizes offered and none saved, the listener is still called and reports the
            // size as changed.
            assertTrue(changed[0] && !dialog.isShowing());
        } finally {
            config.supportSizes = sizes;
        }
    }

    @Test
    public void configViewShowsRecoversAndDismisses() {
        ConfigView view = new ConfigView(activity);
        activity.setContentView(view);
        ((SeekBar) view.findViewById(R.id.seek_bitrate)).setProgress(15);
        view.show();
        assertEquals(View.VISIBLE, view.getVisibility());
        // Bitrate slider position 15 shows 1500kbps.
        assertEquals("1500kbps", text(view.findViewById(R.id.txt_bitrate)));
        view.findViewById(R.id.rb_soft).performClick();
        view.findViewById(R.id.fps30).performClick();
        view.findViewById(R.id.txt_recover).performClick();
        // Recover undoes the soft-encoding and 30 fps choices, back to hardware and 25 fps.
        assertTrue(checked(view.findViewById(R.id.rb_hard)) && checked(view.findViewById(R.id.fps25)));
        view.findViewById(R.id.txt_confirm).performClick();
        // Confirm and close both hide the view with GONE.
        assertEquals(View.GONE, view.getVisibility());
        view.show();
        view.findViewById(R.id.txt_close).performClick();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void progressWebViewShowsItsBarWhileLoading() {
        WebView web = Robolectric.buildActivity(StatementActivity.class, new Intent(StatementActivity.PRIVACY))
                .setup().get().findViewById(R.id.wv_content);
        // The web view's first child is its progress bar.
        View bar = web.getChildAt(0);
        web.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
        web.getWebChromeClient().onProgressChanged(web, 100);
        // Reaching 100 hides the bar, and a later load below 100 shows it again.
        assertEquals(View.GONE, bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(web, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void keyboardShowsOnAFocusableFieldAndHides() {
        EditText field = new EditText(activity);
        activity.setContentView(field);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        KeyboardUtil.showKeyboard(field);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        KeyboardUtil.hideKeyboard(field);
        // hideKeyboard on the same field hides what showKeyboard showed.
        assertFalse(shadowOf(imm).isSoftInputVisible());
        KeyboardUtil.showKeyboard(field);
        shadowOf(activity).setCurrentFocus(field); // Robolectric's getCurrentFocus only returns this
        KeyboardUtil.hideSoftKeyboard(activity);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        field.setFocusable(false);
        KeyboardUtil.showKeyboard(field);
        // A field that cannot take focus gets no keyboard.
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
