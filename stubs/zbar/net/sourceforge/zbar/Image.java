package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's net.sourceforge.zbar.Image: a camera frame of the given size and format
 * ("Y800": 8-bit grey, one byte per pixel, as the luminance plane at the start of an NV21 frame).
 */
public class Image {
    final int width, height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
