package net.minecraft.client;

/** Stand-in for the frame's partial-tick tracker; the stand-in host draws whole ticks. */
public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
