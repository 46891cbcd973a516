package net.minecraft.client.player;

/** Stand-in for the client's own player: a position and the horizontal facing (yaw, degrees). */
public class LocalPlayer {
    private double x, y, z;
    private float yRot;

    public LocalPlayer(double x, double y, double z, float yRot) {
        setPos(x, y, z);
        this.yRot = yRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getZ() { return z; }

    public float getYRot() { return yRot; }

    public double getEyeY() { return y + 1.62; }
}
