package avox.agoniamap.screen;

import avox.agoniamap.Data;

import net.minecraft.resources.Identifier;

/** A city shown in the "Info" panel. */
public record CityRef(String name, int x, int z, Identifier icon, int swatch, String category, Data.Dim dim) {}
