package com.mojang.blaze3d.pipeline;

/** Stand-in for a GPU render pipeline: only its name; the stand-in painter ignores it. */
public record RenderPipeline(String location) {
}
