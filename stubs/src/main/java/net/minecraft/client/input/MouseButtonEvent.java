package net.minecraft.client.input;

/** Stand-in for a mouse button event: GUI coordinates and the button (0 left, 1 right). */
public record MouseButtonEvent(double x, double y, int button) {
}
