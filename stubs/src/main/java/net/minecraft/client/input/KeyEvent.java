package net.minecraft.client.input;

/** Stand-in for a key event: the GLFW key code, scancode and modifiers. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
