package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Stand-in for the game's GUI draw list: each call is kept as an {@link Op} with the pose and the
 * scissor in force, so the stand-in window can paint the frame and a test can read it.
 */
public class GuiGraphicsExtractor {
    /** One drawn element: a box in pose coordinates, its colour, text or texture, pose and clip. */
    public record Op(String kind, int x1, int y1, int x2, int y2, int color, String text, Identifier texture,
                     float[] region, Matrix3x2f pose, int[] clip) {
        /** The box's centre on the screen, in GUI pixels. */
        public Vector2f center() {
            return pose.transformPosition(new Vector2f((x1 + x2) / 2f, (y1 + y2) / 2f));
        }

        /** Whether the centre lies inside the scissor in force when the element was drawn. */
        public boolean visible() {
            Vector2f c = center();
            return clip == null || (c.x >= clip[0] && c.x < clip[2] && c.y >= clip[1] && c.y < clip[3]);
        }
    }

    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Op> ops = new ArrayList<>();

    public Matrix3x2fStack pose() {
        return pose;
    }

    public List<Op> ops() {
        return ops;
    }

    private void add(String kind, int x1, int y1, int x2, int y2, int color, String text, Identifier tex, float[] region) {
        ops.add(new Op(kind, x1, y1, x2, y2, color, text, tex, region, new Matrix3x2f(pose), scissors.peek()));
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        add("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null, null, null);
    }

    public void text(Font font, String text, int x, int y, int color) {
        add("text", x, y, x + font.width(text), y + font.lineHeight, color, text, null, null);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        text(font, s, x - font.width(s) / 2, y, color);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        add("blit", x, y, x + width, y + height, -1, null, texture,
                new float[]{u / textureWidth, v / textureHeight, (u + regionWidth) / textureWidth, (v + regionHeight) / textureHeight});
    }

    /** Scissors nest: each new one is cut to the one before it. Coordinates are screen GUI pixels. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        int[] prev = scissors.peek();
        int[] s = {x1, y1, x2, y2};
        if (prev != null) s = new int[]{Math.max(x1, prev[0]), Math.max(y1, prev[1]), Math.min(x2, prev[2]), Math.min(y2, prev[3])};
        scissors.push(s);
    }

    public void disableScissor() {
        scissors.pop();
    }
}
