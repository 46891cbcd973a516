package net.minecraft.client;

/** Stand-in for the game options the mod reads. */
public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() { return fov; }
}
