/*
 * Reads the signed-in client user's name and profile id as strings, returning a fixed fallback
 * instead whenever the user or value is missing or the lookup throws, so callers never receive
 * null.
 */
package avox.agoniamap;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

/** Small client helpers shared by map code. */
public final class Mc {
    private Mc() {
    }

    public static String name() {
        try {
            User u = Minecraft.getInstance().getUser();
            return u == null || u.getName() == null ? "Player" : u.getName();
        } catch (Exception e) {
            return "Player";
        }
    }

    public static String uuid() {
        try {
            User u = Minecraft.getInstance().getUser();
            if (u == null) return "00000000-0000-0000-0000-000000000000";
            UUID id = u.getProfileId();
            return id == null ? "00000000-0000-0000-0000-000000000000" : id.toString();
        } catch (Exception e) {
            return "00000000-0000-0000-0000-000000000000";
        }
    }
}
