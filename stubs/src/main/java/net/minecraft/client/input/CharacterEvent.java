package net.minecraft.client.input;

/** Stand-in for a typed character event. */
public record CharacterEvent(int codepoint, int modifiers) {
}
