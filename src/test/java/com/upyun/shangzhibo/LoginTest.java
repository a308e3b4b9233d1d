/*
 * Drives the login screen: password login with its privacy consent, SMS-code login, QR-code login
 * and the statement links, checking toasts, the top activity and AppContext's accept flag. Most
 * tests begin with startLogin, which fills both fields and ticks the agreement box; tests that
 * must skip the consent dialog set the accept flag first. QR login writes a real PNG and names it
 * in the qrcode.image system property, which the QR scanner view loads when its camera opens, and
 * clears the property afterwards.
 */
package com.upyun.shangzhibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.upyun.shangzhibo.ui.AgreementActivity;
import com.upyun.shangzhibo.ui.HomeActivity;
import com.upyun.shangzhibo.ui.LiveActivity2;
import com.upyun.shangzhibo.ui.LoginActivity;
import com.upyun.shangzhibo.ui.ScanActivity;
import com.upyun.shangzhibo.ui.StatementActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class LoginTest extends AppTest {

    /**
     * Clicking "checked" ticks the agreement box; tests that need it unticked click it a second
     * time.
     */
    private void startLogin(String phone, String password) {
        launch(LoginActivity.class);
        type("phonenumber", phone);
        type("passcode", password);
        click("checked");
    }

    @Test
    public void firstLoginAsksForPrivacyThenAgreeRemembersAndLogsIn() {
        // Nothing has been accepted yet, so tapping login shows the privacy tip instead of logging
        // in.
        startLogin("demo", "demo123");
        click("login");
        TextView tip = (TextView) host.find("tv_tip");
        Spanned text = (Spanned) tip.getText();
        // The first clickable span in the tip must cover exactly the privacy-policy phrase.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("请点击阅读完整版《隐私政策》", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());

        click("tv_agree");
        // Agreeing is stored at once and the interrupted login then goes on to the home screen.
        assertTrue(AppContext.getInstance().isUserAccept());
        until(() -> host.top() instanceof HomeActivity);
        until(() -> text("name").equals("演示主播"));
    }

    @Test
    public void disagreeClosesTheLoginScreen() {
        startLogin("demo", "demo123");
        click("login");
        click("tv_disagree");
        assertFalse(AppContext.getInstance().isUserAccept());
        // Refusing leaves no activity on top: the login screen itself is finished.
        until(() -> host.top() == null);
    }

    @Test
    public void statementLinksOpenTheirPages() {
        launch(LoginActivity.class);
        // The test expects the link at index 1 of tv_statement to open the privacy page and index
        // 0 the terms of service.
        host.step("link:tv_statement:1");
        assertTrue(host.top() instanceof StatementActivity);
        assertEquals(StatementActivity.PRIVACY, host.top().getIntent().getAction());
        assertEquals("https://help.streamhost.example/qitawenti/540a",
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) host.find("wv_content")).getLastLoadedUrl());
        host.step("back");
        host.step("link:tv_statement:0");
        assertEquals(StatementActivity.TERMSOFSERVICE, host.top().getIntent().getAction());

        launch(AgreementActivity.class);
        assertTrue(host.top() instanceof AgreementActivity);
    }

    @Test
    public void loginRefusesEmptyFieldsUncheckedTermsAndShowsServerErrors() {
        // The accept flag is set first so the consent dialog never intercepts the validation
        // checks.
        AppContext.getInstance().setUserAccpet();
        // Fields are checked in turn: an empty password is reported first, then an empty user
        // name, then the unticked agreement box.
        startLogin("demo", "");
        click("login");
        assertEquals("请输入密码", toast());
        type("passcode", "demo123");
        type("phonenumber", "");
        click("login");
        assertEquals("请输入用户名", toast());
        type("phonenumber", "demo");
        click("checked");
        click("login");
        assertEquals("请阅读并勾选页面底部协议", toast());

        // With the box ticked again, a wrong password gets past local checks and the server's
        // message is shown while the login screen stays.
        click("checked");
        type("passcode", "wrong");
        click("login");
        until(() -> "用户名或密码错误".equals(toast()));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void smsCodeCountsDownAndLogsIn() {
        AppContext.getInstance().setUserAccpet();
        startLogin("13800000000", "");
        // Switching to code login shows the button that requests an SMS code.
        click("login_passcode");
        assertTrue(shown("bt_passcode"));
        click("bt_passcode");
        until(() -> !host.find("bt_passcode").isEnabled());
        // The countdown is accepted at 60 or 59 seconds because one tick may pass before the
        // check.
        until(() -> text("bt_passcode").matches("重新获取\\((60|59)s\\)"));

        // The code typed is the one the server issued for this number.
        type("passcode", server.smsCode("13800000000"));
        click("login");
        until(() -> host.top() instanceof HomeActivity);
    }

    @Test
    public void smsCodeForAnUnknownPhoneShowsTheServerMessage() {
        launch(LoginActivity.class);
        type("phonenumber", "13900000000");
        click("login_passcode");
        click("bt_passcode");
        until(() -> "手机号未注册".equals(toast()));
        // When the server rejects the number the button is enabled again rather than counting
        // down.
        assertTrue(host.find("bt_passcode").isEnabled());
    }

    @Test
    public void qrLoginOpensTheScannedActivity() throws Exception {
        File image = File.createTempFile("qrcode", ".png");
        // The code holds a token and activity id 1, the payload the login screen accepts as a
        // start code.
        BitMatrix matrix = new QRCodeWriter().encode("{\"token\":\"qr-demo-token\",\"activityId\":\"1\"}",
                BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage picture = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // Set matrix cells become black pixels, the rest white, giving a plain 300x300
                // image the scanner can decode.
                picture.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(picture, "png", image);
        System.setProperty("qrcode.image", image.getPath());
        // Home's start is slowed so the QR login has to bind its account to a window that is not
        // yet shown.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new SlowHomeStart());
        try {
            launch(LoginActivity.class);
            click("img_scan");
            until(() -> host.top() instanceof LiveActivity2);
            assertEquals("1", Global.LiveChannel.getId());
            assertEquals("rtmp://127.0.0.1/live/s1", host.top().getIntent().getStringExtra(LiveActivity2.PUSH_URL));
            host.step("back");
            // Back from the live screen lands on the home screen, which must show the account's
            // name.
            assertEquals("演示主播", ((TextView) host.find("name")).getText().toString());
        } finally {
            System.clearProperty("qrcode.image");
        }
    }

    /**
     * Holds HomeActivity's start for a second, so that the account arrives before its window is
     * added, as on a slow phone; its header row must still be bound before the account is shown.
     */
    private static class SlowHomeStart implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Only HomeActivity is delayed; the sleep blocks the main thread for 1000 ms during
            // its resume.
            if (!(activity instanceof HomeActivity)) return;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so an interrupted sleep is not lost.
                Thread.currentThread().interrupt();
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    @Test
    public void scanResultThatIsNoLoginCodeIsRefused() {
        launch(LoginActivity.class);
        Intent data = new Intent().putExtra("QR", "just text");
        // -1 is Activity.RESULT_OK, so this is a successful scan whose text is not a start code.
        org.robolectric.Shadows.shadowOf(host.top()).callOnActivityResult(ScanActivity.REQ_SCAN, -1, data);
        assertEquals("请对准开播二维码", toast());
        // Refusing the code shows only the tip; no dialog is left showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
