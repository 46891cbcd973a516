package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Stand-in for the world renderer: only its camera. */
public class GameRenderer {
    private final Camera camera;

    public GameRenderer(Camera camera) {
        this.camera = camera;
    }

    public Camera getMainCamera() {
        return camera;
    }
}
