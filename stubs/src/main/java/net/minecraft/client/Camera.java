package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stand-in for the game camera: at the player's eyes, looking level along the player's yaw. */
public class Camera {
    private final Minecraft mc;

    Camera(Minecraft mc) {
        this.mc = mc;
    }

    private double yaw() {
        return Math.toRadians(mc.player.getYRot());
    }

    public Vec3 position() {
        LocalPlayer p = mc.player;
        return new Vec3(p.getX(), p.getEyeY(), p.getZ());
    }

    /** Yaw 0 looks south (+Z), 90 west (-X). */
    public Vector3fc forwardVector() {
        return new Vector3f((float) -Math.sin(yaw()), 0, (float) Math.cos(yaw()));
    }

    public Vector3fc upVector() {
        return new Vector3f(0, 1, 0);
    }

    public Vector3fc leftVector() {
        return new Vector3f((float) Math.cos(yaw()), 0, (float) Math.sin(yaw()));
    }
}
