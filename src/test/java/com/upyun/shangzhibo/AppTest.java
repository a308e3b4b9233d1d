package com.upyun.shangzhibo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Runs each test against a fresh stand-in server on 127.0.0.1 and drives the app through AppHost,
 * as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        AppHost.phone(true);
        server = StandInServer.start(0, 0, seed());
        System.setProperty("shangzhibo.api", server.apiUrl());
        System.setProperty("shangzhibo.stream", server.streamUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        AppHost.phone(false);
    }

    protected String seed() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/standin/server/seed.json")), StandardCharsets.UTF_8);
    }

    protected void launch(Class<? extends Activity> cls) {
        host.launch(new Intent(RuntimeEnvironment.getApplication(), cls), -1);
        host.settle(50);
    }

    /**
     * Logs in as the seed's agent with the privacy terms already accepted, ending on HomeActivity.
     */
    protected void login() {
        AppContext.getInstance().setUserAccpet();
        launch(com.upyun.shangzhibo.ui.LoginActivity.class);
        type("phonenumber", "demo");
        type("passcode", "demo123");
        click("checked");
        click("login");
        until(() -> host.top() instanceof com.upyun.shangzhibo.ui.HomeActivity);
    }

    /** The RecyclerView inside an EasyRecyclerView stand-in. */
    protected RecyclerView recycler(String id) {
        return ReflectionHelpers.getField(host.find(id), "mRecycler");
    }

    /** The rows of data (no header or footer) that a RecyclerArrayAdapter holds. */
    protected static int count(RecyclerView.Adapter<?> adapter) {
        return ReflectionHelpers.<List<?>>getField(adapter, "mObjects").size();
    }

    protected void click(String id) {
        host.find(id).performClick();
        host.settle(50);
    }

    protected void type(String id, String text) {
        ((TextView) host.find(id)).setText(text);
    }

    protected String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    protected boolean shown(String id) {
        return host.find(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The text of the newest toast, whether plain or the app's own toast layout.
     */
    protected String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() != null) {
            TextView tip = toast.getView().findViewById(R.id.tip);
            if (tip != null) return tip.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!holds(condition)) {
            assertTrue("timed out; screen:\n" + host.screen(), System.currentTimeMillis() < end);
            host.settle(30);
        }
    }

    /** A view that is not laid out yet counts as the condition not holding yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (IllegalArgumentException notShownYet) {
            return false;
        }
    }
}
