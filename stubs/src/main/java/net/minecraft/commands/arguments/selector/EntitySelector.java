// Stand-in for Minecraft 1.20.1's net.minecraft.commands.arguments.selector.EntitySelector (host, not served here): @s/@p/@a/@r/@e[...], a player name or a UUID, resolved against the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class EntitySelector {
    private char kind;            // 0 for a plain name / UUID token
    private String token;
    private String typeId;
    private boolean typeNegated;
    private String name;
    private final List<String> tags = new ArrayList<>();
    private double minDistance = -1, maxDistance = -1;
    private int limit = Integer.MAX_VALUE;
    private String sort = "arbitrary";

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector s = new EntitySelector();
        if (!reader.canRead() || reader.peek() != '@') {
            s.token = reader.readUnquotedString();
            if (s.token.isEmpty()) throw reader.error("Invalid name or UUID");
            s.limit = 1;
            return s;
        }
        reader.skip();
        if (!reader.canRead() || "spaer".indexOf(reader.peek()) < 0) {
            throw reader.error("Unknown selector type '@" + (reader.canRead() ? reader.peek() : "") + "'");
        }
        s.kind = reader.peek();
        reader.skip();
        switch (s.kind) {
            case 's', 'p' -> { s.limit = 1; s.sort = s.kind == 'p' ? "nearest" : "arbitrary"; }
            case 'r' -> { s.limit = 1; s.sort = "random"; }
            default -> { }
        }
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int keyStart = reader.getCursor();
                String key = readUntil(reader, "=,] ");
                if (!reader.canRead() || reader.peek() != '=') throw reader.error("Expected value for option '" + key + "'");
                reader.skip();
                String value = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')
                        ? reader.readQuotedString() : readUntil(reader, ",] ");
                s.option(reader, keyStart, key, value);
                if (reader.canRead() && reader.peek() == ',') reader.skip();
                else if (!reader.canRead() || reader.peek() != ']') throw reader.error("Expected end of options");
            }
            if (!reader.canRead()) throw reader.error("Expected end of options");
            reader.skip();
        }
        return s;
    }

    private static String readUntil(StringReader reader, String stops) {
        int start = reader.getCursor();
        while (reader.canRead() && stops.indexOf(reader.peek()) < 0) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private void option(StringReader reader, int at, String key, String value) throws CommandSyntaxException {
        try {
            // A repeated option overwrites the earlier value here (tags add up), whereas Minecraft
            // rejects a second limit, a second sort or a second non-negated type as not
            // applicable.
            switch (key) {
                case "type" -> {
                    typeNegated = value.startsWith("!");
                    String id = typeNegated ? value.substring(1) : value;
                    // An entity type tag such as "#minecraft:skeletons" is compared here as a
                    // plain id, while Minecraft matches every type in that tag.
                    typeId = id.contains(":") ? id : "minecraft:" + id;
                }
                // A leading "!" stays part of the name here, so name=!x matches only an entity
                // named "!x"; Minecraft reads it as "not named x".
                case "name" -> name = value;
                case "tag" -> tags.add(value);
                case "limit" -> {
                    limit = Integer.parseInt(value);
                    if (limit < 1) throw new NumberFormatException();
                }
                case "sort" -> {
                    if (!List.of("nearest", "furthest", "random", "arbitrary").contains(value)) throw new NumberFormatException();
                    sort = value;
                }
                case "distance" -> {
                    int dots = value.indexOf("..");
                    if (dots < 0) {
                        minDistance = maxDistance = Double.parseDouble(value);
                    } else {
                        String lo = value.substring(0, dots), hi = value.substring(dots + 2);
                        if (!lo.isEmpty()) minDistance = Double.parseDouble(lo);
                        if (!hi.isEmpty()) maxDistance = Double.parseDouble(hi);
                    }
                }
                // Only type, name, tag, limit, sort and distance are known in this stub; Minecraft
                // also accepts options such as x, y, z, dx, scores, nbt, gamemode and level.
                default -> {
                    reader.setCursor(at);
                    throw reader.error("Unknown option '" + key + "'");
                }
            }
        } catch (NumberFormatException e) {
            reader.setCursor(at);
            throw reader.error("Invalid value '" + value + "' for option '" + key + "'");
        }
    }

    public boolean mayMatchMany() {
        return limit > 1;
    }

    public boolean playersOnly() {
        return kind == 0 || kind == 'p' || kind == 'a' || kind == 'r'
                || "minecraft:player".equals(typeId) && !typeNegated;
    }

    /** @s is allowed where only players are: the source is checked when it is resolved. */
    public boolean isSelf() {
        return kind == 's';
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.isEmpty()) throw new CommandSyntaxException(playersOnly() ? "No player was found" : "No entity was found");
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    /**
     * No permission check is made here; Minecraft throws "Selector not allowed" when a source
     * below permission level 2 uses an @ selector.
     */
    public List<Entity> findEntities(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        List<ServerPlayer> players = server.m_6846_().m_11314_();
        List<Entity> result = new ArrayList<>();
        if (kind == 0) {
            UUID uuid = null;
            try {
                uuid = UUID.fromString(token);
            } catch (IllegalArgumentException ignored) {
            }
            for (Entity e : allEntities(server, players)) {
                boolean hit = uuid != null ? uuid.equals(e.m_20148_())
                        : e instanceof ServerPlayer p && token.equalsIgnoreCase(p.m_36316_().getName());
                if (hit) {
                    result.add(e);
                    break;
                }
            }
            return result;
        }
        Iterable<? extends Entity> candidates = kind == 's'
                ? (source.m_81373_() == null ? List.of() : List.of(source.m_81373_()))
                : kind == 'e' ? allEntities(server, players) : players;
        Vec3 origin = source.m_81371_();
        for (Entity e : candidates) {
            if (matches(e, source, origin)) result.add(e);
        }
        switch (sort) {
            case "nearest" -> result.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82554_(origin)));
            case "furthest" -> result.sort(Comparator.comparingDouble((Entity e) -> e.m_20182_().m_82554_(origin)).reversed());
            case "random" -> Collections.shuffle(result);
            default -> { }
        }
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    private static Set<Entity> allEntities(MinecraftServer server, List<ServerPlayer> players) {
        Set<Entity> all = new LinkedHashSet<>(players);
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) all.add(e);
        }
        return all;
    }

    private boolean matches(Entity e, CommandSourceStack source, Vec3 origin) {
        if (typeId != null) {
            String key = e instanceof ServerPlayer ? "minecraft:player"
                    : String.valueOf(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()));
            if (key.equals(typeId) == typeNegated) return false;
        }
        if (name != null && !name.equals(e.m_7755_().getString())) return false;
        for (String tag : tags) {
            boolean negated = tag.startsWith("!");
            String t = negated ? tag.substring(1) : tag;
            if (t.isEmpty() ? e.m_19880_().isEmpty() == negated : e.m_19880_().contains(t) == negated) return false;
        }
        if (minDistance >= 0 || maxDistance >= 0) {
            if (e.m_9236_() != source.m_81372_()) return false;
            double d = e.m_20182_().m_82554_(origin);
            if (minDistance >= 0 && d < minDistance || maxDistance >= 0 && d > maxDistance) return false;
        }
        return true;
    }
}
