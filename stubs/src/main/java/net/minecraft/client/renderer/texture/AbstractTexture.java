package net.minecraft.client.renderer.texture;

/** Stand-in for a GPU texture. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
