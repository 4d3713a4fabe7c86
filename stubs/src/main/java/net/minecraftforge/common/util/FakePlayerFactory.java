// Stand-in for Forge 47's net.minecraftforge.common.util.FakePlayerFactory (host, not served here): one fake player per level and profile.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<Key, FakePlayer> FAKE_PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return FAKE_PLAYERS.computeIfAbsent(new Key(level, profile), key -> new FakePlayer(level, profile));
    }

    private record Key(ServerLevel level, GameProfile profile) {
    }
}
