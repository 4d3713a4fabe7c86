// Stand-in for Mojang's com.mojang.authlib.GameProfile (host library, not served here): a player's id and name.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile g && Objects.equals(g.id, id) && Objects.equals(g.name, name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
