// Stands in for com.upyun.hardware.Config of the maker's push SDK (not served by any registry): the
// shared encoder settings.
package com.upyun.hardware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {
    private static final Config INSTANCE = new Config();

    public int bitRate = 600000;
    public int fps = 15;
    public boolean userSoft;
    public List<Size> supportSizes = new ArrayList<>(Arrays.asList(
            new Size(640, 360), new Size(960, 540), new Size(1280, 720)));
    public Size size;

    public static Config getInstance() {
        return INSTANCE;
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
