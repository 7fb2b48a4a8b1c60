package jp.garrator.couples.stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Placeholder art of the stand-in server: solid PNGs for the content file's images, and the sizes of uploaded ones.
 */
final class Art {

    private Art() {
    }

    /** "RRGGBB.png" or "RRGGBB_WxH.png" (the name of a /gen/ path) as a solid PNG; 96x96 by default. */
    static byte[] png(String name) {
        String n = name.replace(".png", "");
        int w = 96;
        int h = 96;
        int us = n.indexOf('_');
        if (us > 0) {
            String[] size = n.substring(us + 1).split("x");
            w = Math.max(1, Math.min(2048, Integer.parseInt(size[0])));
            h = Math.max(1, Math.min(2048, Integer.parseInt(size[1])));
            n = n.substring(0, us);
        }
        int rgb;
        try {
            rgb = Integer.parseInt(n, 16);
        } catch (NumberFormatException e) {
            rgb = n.hashCode() & 0xffffff;
        }
        return solid(rgb, w, h);
    }

    static byte[] solid(int rgb, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Width and height of an uploaded image, or {0, 0} when it can't be read. */
    static int[] size(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (IOException | RuntimeException e) {
            // not an image
        }
        return new int[]{0, 0};
    }
}
