package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Stand-in for the game's decoded image: PNG bytes decoded with ImageIO. */
public final class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("not a PNG image");
        return new NativeImage(img);
    }

    /** The decoded pixels, for the stand-in window's painter. */
    public BufferedImage image() { return image; }

    @Override
    public void close() {
    }
}
