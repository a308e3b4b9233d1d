/*
 * Tests HomeActivity's paged channel list and EventActivity's ListView against a seed rewritten
 * for each test method. seed() picks the channel set from the method-name prefix, and the tests
 * log in before acting. They then page, refresh, open channels and log out. Row counts are read
 * from the adapter's data list, so headers and footers are not counted.
 */
package com.upyun.shangzhibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.upyun.shangzhibo.adapter.ChannelAdapter2;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.net.ApiHttpClient;
import com.upyun.shangzhibo.ui.AddActivity;
import com.upyun.shangzhibo.ui.EventActivity;
import com.upyun.shangzhibo.ui.HomeActivity;
import com.upyun.shangzhibo.ui.LiveActivity2;
import com.upyun.shangzhibo.ui.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class HomeTest extends AppTest {
    @Rule
    public TestName test = new TestName();

    /** list*: a sub-agent with 25 channels c1..c25; empty*: none; others: c1 ended, c2 disabled, c3 on air. */
    @Override
    protected String seed() throws Exception {
        String m = test.getMethodName();
        // For example, "listPages…" gives 25 channels, "emptyList…" gives 0, and "openChannel…" or
        // "eventActivity…" gives 3.
        int n = m.startsWith("empty") ? 0 : m.startsWith("list") ? 25 : 3;
        StringBuilder a = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // With n = 3, c1 runs from -9 h to -1 h, so it has already ended. Every other channel
            // runs from -1 h to +9 h. Only c2 in the three-channel set is disabled.
            a.append(i > 1 ? "," : "").append(String.format("{\"name\":\"c%d\",\"startOffsetHours\":%d,\"endOffsetHours\":%d,"
                    + "\"mode\":\"horizontal\",\"status\":\"%s\"}", i, n == 3 && i == 1 ? -9 : -1, n == 3 && i == 1 ? -1 : 9,
                    n == 3 && i == 2 ? "disabled" : "enabled"));
        }
        // subAgent is set to true only for the 25-channel set.
        String seed = super.seed().replace("\"subAgent\": false", "\"subAgent\": " + (n == 25));
        // The regex swaps the first activities array. [^\]]* means the seed's original array must
        // contain no ']' before its end.
        return seed.replaceFirst("\"activities\": \\[[^\\]]*]", "\"activities\": [" + a + "]");
    }

    private ChannelAdapter2 adapter() {
        return (ChannelAdapter2) recycler("channellist").getAdapter();
    }

    /**
     * Data row r sits at adapter position r + 1, one place after a leading entry. The row is
     * scrolled into view first so that a view holder exists to tap.
     */
    private void clickRow(int row) {
        RecyclerView view = recycler("channellist");
        view.scrollToPosition(row + 1);
        host.settle(100);
        view.findViewHolderForAdapterPosition(row + 1).itemView.performClick();
        host.settle(100);
    }

    @Test
    public void listPagesByTwentyRefreshesAndLogsOut() {
        login();
        // The first page holds 20 rows, and row 0 is c25, so the newest channel comes first.
        until(() -> text("name").equals("demo") && count(adapter()) == 20);
        assertEquals("d", text("subagent_name"));
        assertFalse(shown("btn_create"));
        assertEquals("c25", adapter().getItem(0).getName());
        // Each pass scrolls to trigger the next page. The loop ends once the given text appears in
        // the screen dump, and by then all 25 rows with c1 last are loaded.
        until(() -> {
            host.scroll(host.find("channellist"));
            return host.screen().contains("没有更多了");
        });
        assertEquals("c1", adapter().getItem(24).getName());
        assertEquals(25, count(adapter()));

        recycler("channellist").scrollToPosition(0);
        host.settle(100);
        // Pulling from the top refreshes the list back to a single page of 20.
        host.pull(host.find("channellist"));
        until(() -> count(adapter()) == 20);

        // Cancel must keep HomeActivity on top. Only the logout choice returns to LoginActivity,
        // and it empties the cookie store.
        click("iv_logout");
        click("tv_cancel");
        assertTrue(host.top() instanceof HomeActivity);
        click("iv_logout");
        click("tv_logout");
        until(() -> host.top() instanceof LoginActivity);
        assertTrue(ApiHttpClient.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void emptyListShowsEmptyView() {
        login();
        until(() -> shown("empty") && !shown("channellist"));
    }

    @Test
    public void openChannelChecksTimeWindowAndStatusAndExpiredSessionGoesToLogin() {
        login();
        until(() -> count(adapter()) == 3);
        // Rows 1 and 2 are rejected with toasts and never leave HomeActivity. Only c3 opens the
        // live screen.
        clickRow(1);
        assertEquals("该频道未开始或者已结束，无法进行直播!", toast());
        clickRow(2);
        assertEquals("错误，直播活动未开启。", toast());
        assertTrue(host.top() instanceof HomeActivity);
        // An answer handled at the very end of a settle changes the list; the tap lands on the drawn row.
        new Handler(Looper.getMainLooper()).postDelayed(adapter()::notifyDataSetChanged, 20);
        host.settle(0);
        host.step("click:c3");
        until(() -> host.top() instanceof LiveActivity2);
        // The push URL points at the local server's stream for c3, and the chosen channel is
        // stored in Global.LiveChannel.
        assertEquals("rtmp://127.0.0.1/live/s3", host.top().getIntent().getStringExtra(LiveActivity2.PUSH_URL));
        assertEquals("c3", Global.LiveChannel.getName());

        host.top().finish();
        until(() -> host.top() instanceof HomeActivity);
        // Clearing cookies makes the next refresh run without a session, which must send the app
        // to LoginActivity.
        ApiHttpClient.getCookieStore().clear();
        host.pull(host.find("channellist"));
        until(() -> host.top() instanceof LoginActivity);
    }

    @Test
    public void eventActivityListsOpensAddsAndLogsOut() {
        login();
        launch(EventActivity.class);
        ListView rows = (ListView) host.find("channellist");
        // The test waits for both the item count and the laid-out children, so that getChildAt(0)
        // exists for the click.
        until(() -> rows.getCount() == 3 && rows.getChildCount() == 3);
        assertEquals("c3", ((ChannelItem) rows.getItemAtPosition(0)).getName());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        until(() -> host.top() instanceof LiveActivity2);
        assertEquals("rtmp://127.0.0.1/live/s3", host.top().getIntent().getStringExtra(LiveActivity2.PUSH_URL));
        host.top().finish();
        until(() -> host.top() instanceof EventActivity);
        // The refresh is pulled on the swipe container itself. Add and logout are then checked
        // from the refreshed screen.
        host.pull(host.find("swipe_container"));
        click("rl_add");
        until(() -> host.top() instanceof AddActivity);
        host.top().finish();
        until(() -> host.top() instanceof EventActivity);
        click("rl_logout");
        until(() -> host.top() instanceof LoginActivity);
        assertTrue(ApiHttpClient.getCookieStore().getCookies().isEmpty());
    }
}
