package com.upyun.shangzhibo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.upyun.shangzhibo.adapter.ChannelAdapter2;
import com.upyun.shangzhibo.bean.ChannelItem;
import com.upyun.shangzhibo.ui.AddActivity;
import com.upyun.shangzhibo.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import javax.imageio.ImageIO;

public class AddTest extends AppTest {

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle(100);
    }

    /** Picks tomorrow 10:30 through rl_time's date and time dialogs. */
    private Calendar pickStart() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 30);
        click("rl_time");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                start.get(Calendar.DATE));
        button(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(10, 30);
        button(DialogInterface.BUTTON_POSITIVE);
        return start;
    }

    /** Saves, and after AddActivity closes, the newest channel as HomeActivity lists it on a refresh. */
    private ChannelItem save() {
        click("tv_save");
        until(() -> host.top() instanceof HomeActivity);
        ChannelAdapter2 adapter = (ChannelAdapter2) recycler("channellist").getAdapter();
        host.pull(host.find("channellist"));
        until(() -> count(adapter) == 4);
        return adapter.getItem(0);
    }

    private void openAdd() {
        login();
        click("btn_create");
        until(() -> host.top() instanceof AddActivity);
        pickStart();
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void createWithDateNameModeAndGalleryCover() throws Exception {
        login();
        click("btn_create");
        until(() -> host.top() instanceof AddActivity);

        click("rl_time");
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_NEGATIVE);
        click("tv_save");
        assertEquals("请设置活动开始时间!", toast());

        Calendar start = pickStart();
        assertEquals(start.get(Calendar.YEAR) + "-" + (start.get(Calendar.MONTH) + 1) + "-" + start.get(Calendar.DATE) + " 10:30",
                text("tv_time"));
        click("tv_save");
        assertEquals("请设置活动时间和名称!", toast());

        type("et_name", "新直播");
        click("view_vertical");
        File cover = File.createTempFile("cover", ".jpg");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", cover);
        click("img_cover");
        click("txt_picture");
        host.step("pick:" + cover.getPath());
        until(() -> "上传封面成功".equals(toast()));
        ChannelItem item = save();
        assertEquals("新直播", item.getName());
        assertEquals(ChannelItem.MODE_VERTICAL, item.getMode());
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC);
        assertEquals(minute.format(start.toInstant()), item.getStartedAt().substring(0, 16));
        start.add(Calendar.HOUR, 72);
        assertEquals(minute.format(start.toInstant()), item.getEndedAt().substring(0, 16));
        assertArrayEquals(Files.readAllBytes(cover.toPath()), fetch(item.getImgCover()));

        host.step("click:新直播");
        assertEquals("该频道未开始或者已结束，无法进行直播!", toast());
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void cameraCover() throws Exception {
        openAdd();
        click("img_cover");
        click("txt_camera");
        File photo = File.createTempFile("photo", ".jpg");
        byte[] bytes = {1, 2, 3};
        Files.write(photo.toPath(), bytes);
        host.step("shoot:" + photo.getPath());
        until(() -> "上传封面成功".equals(toast()));
        type("et_name", "相机直播");
        assertArrayEquals(bytes, fetch(save().getImgCover()));
    }

    @Test
    public void serverRefusalAndFailedUploadAreShown() {
        openAdd();
        type("et_name", " ");
        click("tv_save");
        until(() -> "创建活动失败：名称不能为空".equals(toast()));
        assertTrue(host.top() instanceof AddActivity);

        click("img_cover");
        click("txt_picture");
        host.step("pick:/gone.jpg");
        until(() -> "上传封面失败".equals(toast()));
        type("et_name", "无封面");
        assertNull(save().getImgCover());
    }

    @Test
    public void refusedPermissionsOpenNoPictureChoice() {
        openAdd();
        shadowOf(host.top().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        host.allow = false;
        click("img_cover");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
