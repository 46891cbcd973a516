package net.minecraft.client.gui;

/** Stand-in for the game font: every character is 6 GUI pixels wide and a line is 9 tall. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}
