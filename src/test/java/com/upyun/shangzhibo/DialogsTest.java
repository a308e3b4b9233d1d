/*
 * Tests the dialog library and the app's loading dialogs. Standalone dialogs run on plain
 * Activities built by Robolectric. Key presses are sent as down/up pairs, followed by a second of
 * main-looper time so that dismissals and animations finish before state is checked. The
 * app-driven tests launch real screens against the local server and wait for each loading dialog
 * to close once the reply has arrived.
 */
package com.upyun.shangzhibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.upyun.shangzhibo.ui.AddActivity;
import com.upyun.shangzhibo.ui.LoginActivity;
import com.upyun.shangzhibo.ui.view.LoadingNoticeDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.zenlatec.dialog.callback.SimpleOnKeyListener;
import org.zenlatec.dialog.dialog.LoadingDialog;
import org.zenlatec.dialog.dialog.OneButtonDialog;
import org.zenlatec.dialog.dialog.SelectedProductDialog;

import java.io.File;
import java.time.Duration;

public class DialogsTest extends AppTest {

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A full press is a down event then an up event. idle() then runs the looper so anything the
     * listener posts has taken effect before the caller asserts.
     */
    private static void key(Dialog dialog, int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** A second of the clock, a frame at a time. */
    private static void idle() {
        // 50 steps of 20 ms make 1000 ms of main-looper time, advanced in frame-sized pieces.
        for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void readmeExampleSubmitsAndTheSheetShrinksTheScreenBehindIt() {
        Activity activity = activity();
        // A one-element array lets the click lambda hand the tag back to the test.
        String[] tag = new String[1];
        new OneButtonDialog(activity)
                .setOnDialogClickListener((dialog, t) -> {
                    tag[0] = t;
                    dialog.dismiss();
                })
                .show();
        Dialog one = ShadowDialog.getLatestDialog();
        one.findViewById(R.id.tv_submit).performClick();
        assertEquals("SUBMIT", tag[0]);
        assertFalse(one.isShowing());

        View content = activity.findViewById(android.R.id.content);
        SelectedProductDialog sheet = new SelectedProductDialog(activity, content);
        sheet.setOnKeyListener(SimpleOnKeyListener.dismissNotKillActivity(activity));
        sheet.show();
        idle();
        assertTrue(sheet.isShowing());
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
        // While the sheet is open, the content view behind it is scaled to 0.9. Back dismisses the
        // sheet and restores scale 1. The dismissNotKillActivity listener leaves the activity
        // running.
        assertEquals(0.9f, content.getScaleY(), 0.001f);
        key(sheet, KeyEvent.KEYCODE_BACK);
        assertFalse(sheet.isShowing());
        assertEquals(1f, content.getScaleX(), 0.001f);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyListenerTypesActOnBackOnly() {
        // Each type gets a fresh activity. MENU changes nothing for any type. On BACK, type 0
        // dismisses and finishes the activity, type 1 only dismisses, and type 2 leaves the dialog
        // showing.
        for (int type = 0; type < 3; type++) {
            Activity activity = activity();
            OneButtonDialog dialog = new OneButtonDialog(activity);
            dialog.setOnKeyListener(new SimpleOnKeyListener(activity, type));
            dialog.show();
            key(dialog, KeyEvent.KEYCODE_MENU);
            assertTrue(dialog.isShowing());
            key(dialog, KeyEvent.KEYCODE_BACK);
            assertEquals(type == 2, dialog.isShowing());
            assertEquals(type == 0, activity.isFinishing());
        }
    }

    @Test
    public void smsRequestShowsLoadingUntilTheServerAnswers() {
        launch(LoginActivity.class);
        click("login_passcode");
        // Both numbers are requested in turn. Each request must show a LoadingDialog that closes
        // only when the server answers.
        for (String phone : new String[] {"13900000000", "13800000000"}) {
            type("phonenumber", phone);
            // This uses performClick rather than click() because click() settles for 50 ms, which
            // could let the reply arrive and close the dialog before it is checked.
            host.find("bt_passcode").performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading instanceof LoadingDialog && loading.isShowing());
            until(() -> !loading.isShowing());
        }
        // After the second answer, the code button is left disabled.
        assertFalse(host.find("bt_passcode").isEnabled());
    }

    @Test
    public void coverUploadShowsItsNoticeUntilTheServerAnswers() throws Exception {
        launch(AddActivity.class);
        click("img_cover");
        host.find("txt_picture").performClick();
        Activity add = host.top();
        // Answers the picker request with RESULT_OK and a temporary .jpg file URI, which starts
        // the cover upload and its notice dialog.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(File.createTempFile("cover", ".jpg"))));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof LoadingNoticeDialog && notice.isShowing());
        assertEquals("正在上传封面…", text("txt_notice"));
        until(() -> !notice.isShowing());
    }
}
