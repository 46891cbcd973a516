package avox.agoniamap;

import avox.agoniamap.screen.MapScreen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Op;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

import stubserver.MapServer;

/**
 * The game as the README starts it, once per test JVM: the server stand-in on a free loopback port,
 * the four settings pointed at it, the config folder in a temporary directory, and the host booted
 * with the mod's entrypoint from fabric.mod.json. Screen coordinates are GUI pixels (640 x 400).
 */
public final class Game {
    public static final String UUID = "11111111-1111-1111-1111-111111111111";
    public static final MapServer SERVER;
    public static final Minecraft MC;
    public static final Path DIR;

    static {
        try {
            DIR = Files.createTempDirectory("agoina-map");
            SERVER = MapServer.start(0, Path.of("stubs/server/seed.json"), Path.of("stubs/server/web"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String base = "http://127.0.0.1:" + SERVER.port() + "/";
        for (String k : List.of("api", "tiles", "icons", "heads")) System.setProperty("agoniamap." + k, base + k + "/");
        MC = Main.boot(new String[]{"--username", "Tester", "--uuid", UUID, "--gameDir", DIR.toString(),
                "--dimension", "overworld", "--x", "10420", "--z", "-63200", "--facing", "180"});
    }

    private Game() {
    }

    /** Starts the server and the game, once, before a test calls the mod directly. */
    public static void boot() {
    }

    /** Puts the player in a dimension at (x, z), looking along the yaw. */
    public static void at(ResourceKey<Level> dim, double x, double z, float yaw) {
        MC.level = new ClientLevel(dim);
        MC.player = new LocalPlayer(x, 64, z, yaw);
    }

    /** Closes any screen, presses M and ticks until the map has drawn its data. */
    public static MapScreen openMap() {
        MC.setScreen(null);
        Main.press(GLFW.GLFW_KEY_M);
        MC.tick();
        waitFor(() -> !find("Laddar…").isPresent());
        return (MapScreen) MC.screen;
    }

    /** Ticks until the condition holds, for at most 5 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            MC.tick();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The visible draws of a new frame. */
    public static List<Op> frame() {
        return Main.frame().ops().stream().filter(Op::visible).toList();
    }

    /** Visible texts equal to {@code text}, in drawing order. */
    public static List<Op> all(String text) {
        return frame().stream().filter(o -> text.equals(o.text())).toList();
    }

    /** The last-drawn (top-most) visible text. */
    public static Optional<Op> find(String text) {
        List<Op> l = all(text);
        return l.isEmpty() ? Optional.empty() : Optional.of(l.get(l.size() - 1));
    }

    /** Whether the text is drawn on the map (true) or in the sidebar (false). */
    public static boolean drew(String text, boolean onMap) {
        return all(text).stream().anyMatch(o -> o.center().x >= 168 == onMap);
    }

    public static void click(String text) {
        click(find(text).orElseThrow(() -> new AssertionError("not drawn: " + text)));
    }

    public static void click(Op op) {
        Vector2f c = op.center();
        clickAt(c.x, c.y, 0);
    }

    /** Press and release without moving, after a frame has laid out the hit boxes. */
    public static void clickAt(double x, double y, int button) {
        Main.move(x, y);
        Main.frame();
        Main.click(x, y, button);
        Main.release(x, y, button);
    }

    public static void drag(double x, double y, double dx, double dy) {
        Main.frame();
        Main.click(x, y, 0);
        Main.drag(x + dx, y + dy, 0, dx, dy);
        Main.release(x + dx, y + dy, 0);
    }

    public static void type(String s) {
        for (char c : s.toCharArray()) Main.type(c);
    }

    /** The cursor's world position as the map shows it bottom-left, e.g. "X 10420  Z -63200". */
    public static String coordsAt(double x, double y) {
        Main.move(x, y);
        return frame().stream().map(Op::text).filter(t -> t != null && t.matches("X -?\\d+  Z -?\\d+"))
                .reduce((a, b) -> b).orElse("");
    }

    /** The first object in one of the server's lists whose field has the value, or null. */
    public static JsonObject held(String list, String field, String value) {
        for (JsonElement e : (JsonArray) SERVER.store().get(list)) {
            JsonElement v = e.getAsJsonObject().get(field);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }
}
