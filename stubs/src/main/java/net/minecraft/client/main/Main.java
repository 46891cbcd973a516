package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.world.level.Level;

import org.joml.Matrix3x2f;

/**
 * Stand-in for the game's launcher and client loop. Takes --username, --uuid, --gameDir and the
 * player's --dimension (overworld, nether, end), --x, --z and --facing (yaw, degrees); loads the
 * client entrypoints that fabric.mod.json names from the classpath and calls them; then opens a
 * window, ticks 20 times a second, paints the HUD and then the open screen, and hands mouse,
 * wheel and keys on. Tests drive the same static methods without the window.
 */
public final class Main {
    /**
     * The window is fixed at 1280 by 800 with GUI scale 2, giving a 640 by 400 GUI space; the
     * game's window is resizable and its scale comes from the options.
     */
    public static final int WIDTH = 1280, HEIGHT = 800, GUI_SCALE = 2;
    private static int mouseX, mouseY;

    private Main() {
    }

    public static void main(String[] args) {
        Minecraft mc = boot(args);
        SwingUtilities.invokeLater(() -> openWindow(mc));
    }

    /** Creates the client for the given arguments and initialises every client entrypoint. */
    public static Minecraft boot(String[] args) {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        FabricLoader.getInstance().setGameDir(Path.of(o.getOrDefault("gameDir", "run")));
        String name = o.getOrDefault("username", "Player");
        UUID uuid = o.containsKey("uuid") ? UUID.fromString(o.get("uuid"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft mc = new Minecraft(new User(name, uuid), new Window(WIDTH, HEIGHT, GUI_SCALE));
        mc.level = new ClientLevel(switch (o.getOrDefault("dimension", "overworld")) {
            case "nether" -> Level.NETHER;
            case "end" -> Level.END;
            default -> Level.OVERWORLD;
        });
        // The player always stands at height 64 here, whatever the arguments; in the game the
        // position comes from the server.
        mc.player = new LocalPlayer(Double.parseDouble(o.getOrDefault("x", "0")), 64,
                Double.parseDouble(o.getOrDefault("z", "0")), Float.parseFloat(o.getOrDefault("facing", "0")));
        loadEntrypoints();
        return mc;
    }

    private static void loadEntrypoints() {
        try {
            for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (entrypoints == null || !entrypoints.has("client")) continue;
                    // Only client entrypoints run here; Fabric Loader also runs each mod's main
                    // entrypoints first.
                    for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                        ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance())
                                .onInitializeClient();
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not load the mods", e);
        }
    }

    // ---- the host's input and frame, in GUI pixels ----

    /** A key press: to the open screen, else to the key mappings. */
    public static void press(int glfwKey) {
        Minecraft mc = Minecraft.getInstance();
        // The scancode and modifiers are always 0 here, unlike the game's key events, so Shift or
        // Control combinations never reach a screen.
        if (mc.screen != null) mc.screen.keyPressed(new KeyEvent(glfwKey, 0, 0));
        else KeyMapping.click(glfwKey);
    }

    public static void type(char c) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.charTyped(new CharacterEvent(c, 0));
    }

    public static void move(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
    }

    public static void click(double x, double y, int button) {
        move(x, y);
        Minecraft mc = Minecraft.getInstance();
        // The double-click flag is always false in this stub, where the game sets it for a quick
        // second click.
        if (mc.screen != null) mc.screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
    }

    public static void release(double x, double y, int button) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.mouseReleased(new MouseButtonEvent(x, y, button));
    }

    /** A move with a button held, by (dx, dy) since the last event. */
    public static void drag(double x, double y, int button, double dx, double dy) {
        move(x, y);
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.mouseDragged(new MouseButtonEvent(x, y, button), dx, dy);
    }

    /** Wheel: positive is away from the user. */
    public static void scroll(double x, double y, double amount) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.screen.mouseScrolled(x, y, 0, amount);
    }

    /** One frame: the HUD layers, then the open screen. */
    public static GuiGraphicsExtractor frame() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Each HUD element and the screen get a fixed delta and partial tick of 1, where the
        // game's vary with the time within the tick.
        for (HudElement e : HudElementRegistry.elements()) e.render(g, DeltaTracker.ONE);
        if (mc.screen != null) mc.screen.extractRenderState(g, mouseX, mouseY, 1f);
        return g;
    }

    // ---- the window ----

    private static void openWindow(Minecraft mc) {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics awt) {
                super.paintComponent(awt);
                Main.paint((Graphics2D) awt, mc, frame());
            }
        };
        panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
        panel.setBackground(new Color(0x3B6B35));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        MouseAdapter mouse = new MouseAdapter() {
            private double lastX, lastY;

            private int button(MouseEvent e) {
                return SwingUtilities.isRightMouseButton(e) ? 1 : SwingUtilities.isMiddleMouseButton(e) ? 2 : 0;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                panel.requestFocusInWindow();
                lastX = e.getX() / (double) GUI_SCALE;
                lastY = e.getY() / (double) GUI_SCALE;
                click(lastX, lastY, button(e));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                release(e.getX() / (double) GUI_SCALE, e.getY() / (double) GUI_SCALE, button(e));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                double x = e.getX() / (double) GUI_SCALE, y = e.getY() / (double) GUI_SCALE;
                drag(x, y, button(e), x - lastX, y - lastY);
                lastX = x;
                lastY = y;
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                move(e.getX() / (double) GUI_SCALE, e.getY() / (double) GUI_SCALE);
            }

            @Override
            public void mouseWheelMoved(java.awt.event.MouseWheelEvent e) {
                scroll(e.getX() / (double) GUI_SCALE, e.getY() / (double) GUI_SCALE, -e.getPreciseWheelRotation());
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        panel.addMouseWheelListener(mouse);
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                // Only these three keys are translated; other keys, such as the arrows or Tab,
                // pass their AWT codes, which differ from GLFW's.
                int k = switch (e.getKeyCode()) {
                    case java.awt.event.KeyEvent.VK_ESCAPE -> 256;
                    case java.awt.event.KeyEvent.VK_ENTER -> 257;
                    case java.awt.event.KeyEvent.VK_BACK_SPACE -> 259;
                    default -> e.getKeyCode(); // letters, digits and space share their codes with GLFW
                };
                press(k);
            }

            @Override
            public void keyTyped(java.awt.event.KeyEvent e) {
                if (e.getKeyChar() >= 32 && e.getKeyChar() != 127) type(e.getKeyChar());
            }
        });
        JFrame frame = new JFrame("Minecraft (stand-in)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setResizable(false);
        frame.setVisible(true);
        panel.requestFocusInWindow();
        new Timer(50, e -> {
            mc.tick();
            panel.repaint();
        }).start();
    }

    /** Paints the frame's draw list, scaled to window pixels. */
    private static void paint(Graphics2D g2, Minecraft mc, GuiGraphicsExtractor g) {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
        AffineTransform base = AffineTransform.getScaleInstance(GUI_SCALE, GUI_SCALE);
        for (GuiGraphicsExtractor.Op op : g.ops()) {
            g2.setTransform(base);
            g2.setClip(op.clip() == null ? null
                    : new Rectangle(op.clip()[0], op.clip()[1], op.clip()[2] - op.clip()[0], op.clip()[3] - op.clip()[1]));
            Matrix3x2f m = op.pose();
            g2.transform(new AffineTransform(m.m00, m.m01, m.m10, m.m11, m.m20, m.m21));
            g2.setComposite(AlphaComposite.SrcOver);
            Color color = new Color(op.color(), true);
            switch (op.kind()) {
                case "fill" -> {
                    g2.setColor(color);
                    g2.fillRect(op.x1(), op.y1(), op.x2() - op.x1(), op.y2() - op.y1());
                }
                case "text" -> {
                    g2.setColor(color);
                    g2.drawString(op.text(), op.x1(), op.y1() + 8);
                }
                default -> {
                    if (mc.getTextureManager().getTexture(op.texture()) instanceof DynamicTexture t) {
                        BufferedImage img = t.getPixels().image();
                        float[] r = op.region();
                        g2.drawImage(img, op.x1(), op.y1(), op.x2(), op.y2(),
                                (int) (r[0] * img.getWidth()), (int) (r[1] * img.getHeight()),
                                (int) (r[2] * img.getWidth()), (int) (r[3] * img.getHeight()), null);
                    }
                }
            }
        }
    }
}
