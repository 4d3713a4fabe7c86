/*
 * Handles the server side of the memory exchange: each incoming frame is checked for session and
 * view permission, reassembled by MindMemoryChunks, then acted on by operation number. Operation 0
 * returns a snapshot, 1 and 2 build a merge or replace plan and store it as a pending ticket, 3
 * commits that pending plan through MindMemoryCommitGuard after a backup, and 4 discards the
 * actor's state. All static state is keyed by the acting player's UUID and is cleared on server
 * start, stop and logout. Any failure clears the actor's chunk and pending state and sends a
 * kind-3 reply with a reason.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindMemoryServer {
  /**
   * Links a preview's request id to its commit ticket and the plan to apply, so a commit must name
   * that same request.
   */
  private record Pending(UUID request, MindMemoryCommitGuard.Ticket ticket, MindMemoryImportRules.Plan plan) { }
  private static final MindMemoryChunks CHUNKS = new MindMemoryChunks();
  /**
   * Holds at most one pending plan per actor; a new review or start frame replaces or removes it.
   */
  private static final Map<UUID, Pending> PENDING = new HashMap<>();
  /**
   * Start time of each actor's last new request, in milliseconds, used for the 250 ms rate limit.
   */
  private static final Map<UUID, Long> LAST_START = new HashMap<>();
  private static MinecraftServer session;
  private MindMemoryServer() { }

  private static void clear() { CHUNKS.clear(); PENDING.clear(); LAST_START.clear(); }
  /**
   * The server is stored so receive can reject frames from players attached to any other server
   * instance.
   */
  @SubscribeEvent public static void onStart(ServerStartedEvent event) { clear(); session = event.getServer(); }
  @SubscribeEvent public static void onStop(ServerStoppedEvent event) { clear(); session = null; }
  @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) {
      UUID id = player.m_20148_();
      CHUNKS.clear(id);
      PENDING.remove(id);
      LAST_START.remove(id);
    }
  }

  private static boolean persistent() {
    return HiveConfig.ENABLE_MEMORY_PERSISTENCE != null && HiveConfig.ENABLE_MEMORY_PERSISTENCE.get();
  }
  private static boolean editable(ServerPlayer player, UUID mindId) {
    HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
    return MindAIProfilePermissionService.canEdit(player, mindId)
        && !MultiMindWorldData.get(player.f_8924_.m_129783_()).isArchived(mindId)
        && !hive.isPermanentlyDead(mindId);
  }
  private static int capacity() {
    // Twice the context limit, but never under 4: a limit of 10 gives 20, and a limit of 1 gives
    // 4.
    return Math.max(4, HiveConfig.MEMORY_CONTEXT_LIMIT.get() * 2);
  }
  private static MindMemoryWire.State state(ServerPlayer player, UUID mindId, MindMemoryArchive archive) {
    return new MindMemoryWire.State(archive, editable(player, mindId), persistent(), capacity());
  }

  public static void receive(ServerPlayer player, MindMemoryPayloads.Frame frame) {
    UUID actor = player.m_20148_();
    UUID mindId = frame.mind();
    // Monotonic milliseconds from nanoTime; ticket expiry and the rate limit both use this clock.
    long now = System.nanoTime() / 1_000_000L;
    try {
      if (session != player.f_8924_ || !MindAIProfilePermissionService.canView(player, mindId)) {
        throw new MindMemoryFailure("denied");
      }
      // Expired previews are purged on every frame, before the operation is handled.
      PENDING.entrySet().removeIf(entry -> now >= entry.getValue().ticket().expiresAt());
      // Cancel drops state without sending any reply.
      if (frame.operation() == 4) {
        CHUNKS.clear(actor);
        PENDING.remove(actor);
        return;
      }
      if (frame.operation() < 0 || frame.operation() > 3) {
        throw new MindMemoryFailure("invalid_file");
      }
      // Only the first chunk of operations 0 to 2 counts as a new request; commits are exempt. The
      // time is recorded before the check, so starts at 1000 and 1200 fail with "busy" and the
      // next must wait until 1450.
      if (frame.index() == 0 && frame.operation() != 3) {
        Long last = LAST_START.put(actor, now);
        if (last != null && now - last < 250L) throw new MindMemoryFailure("busy");
        // Starting a new request drops any older plan, so it can no longer be committed.
        PENDING.remove(actor);
      }
      byte[] data = CHUNKS.accept(actor, frame.request(), mindId, frame.operation(), frame.index(),
          frame.total(), frame.data(), now);
      // On a null result, no reply is sent and handling of this frame stops.
      if (data == null) return;
      if (frame.operation() == 0) {
        if (data.length != 0) throw new MindMemoryFailure("invalid_file");
        MindMemoryPayloads.reply(player, frame.request(), mindId, new MindMemoryWire.Reply(
            0, "ready", state(player, mindId, HivemindAIController.memorySnapshot(player, mindId)), 0));
        return;
      }
      if (frame.operation() == 1
          || frame.operation() == 2) {
        if (!editable(player, mindId)) throw new MindMemoryFailure("denied");
        if (!persistent()) throw new MindMemoryFailure("persistence_disabled");
        MindMemoryWire.Review review = MindMemoryWire.decodeReview(data);
        MindMemoryImportRules.Mode mode = frame.operation() == 1
            ? MindMemoryImportRules.Mode.MERGE : MindMemoryImportRules.Mode.REPLACE;
        MindMemoryArchive current = HivemindAIController.memorySnapshot(player, mindId);
        // The review must match the live snapshot before a plan is built from it.
        MindMemoryWire.requireCurrent(review, current);
        MindMemoryImportRules.Plan plan = MindMemoryImportRules.plan(current, review.incoming(), mode,
            review.recent(), review.selected(), capacity());
        // No more than 128 actors may hold pending plans; an actor replacing its own entry is not
        // blocked by the limit.
        if (PENDING.size() >= 128 && !PENDING.containsKey(actor)) throw new MindMemoryFailure("busy");
        MindMemoryCommitGuard.Ticket ticket = new MindMemoryCommitGuard.Ticket(actor, mindId,
            HivemindAIController.memoryStamp(player, mindId), now + 120_000L);
        PENDING.put(actor, new Pending(frame.request(), ticket, plan));
        MindMemoryPayloads.reply(player, frame.request(), mindId, new MindMemoryWire.Reply(
            1, "preview", state(player, mindId, plan.result()),
            plan.skippedHiveTurns()));
        return;
      }
      if (data.length != 0) throw new MindMemoryFailure("invalid_file");
      Pending pending = PENDING.remove(actor);
      // A commit must name the preview's request id and the same mind; otherwise it is rejected as
      // stale, and the pending entry is already removed.
      if (pending == null || !pending.request().equals(frame.request()) || !pending.ticket().mind().equals(mindId)) {
        throw new MindMemoryFailure("stale");
      }
      // This snapshot is taken before the commit, so the backup holds the memory as it was before
      // the import.
      MindMemoryArchive current = HivemindAIController.memorySnapshot(player, mindId);
      // The commit guard gets a fresh stamp and fresh permission and persistence flags, plus a
      // backup action and a replace action.
      MindMemoryCommitGuard.commit(pending.ticket(), actor, mindId,
          HivemindAIController.memoryStamp(player, mindId), editable(player, mindId), persistent(), now,
          () -> {
            try {
              Path root = player.f_8924_.m_129843_(LevelResource.f_78182_).resolve("spore_ai-memory-backups")
                  .resolve(actor.toString()).resolve(mindId.toString());
              MindMemoryFiles.write(root, current);
            } catch (IOException e) {
              // Wrapped so the lambda can throw it; the general handler below then reports it as
              // "io".
              throw new UncheckedIOException(e);
            }
          },
          () -> HivemindAIController.replaceTextMemory(player, mindId, pending.plan().result()));
      MindMemoryPayloads.reply(player, frame.request(), mindId, new MindMemoryWire.Reply(
          2, "applied",
          state(player, mindId, HivemindAIController.memorySnapshot(player, mindId)),
          pending.plan().skippedHiveTurns()));
    } catch (MindMemoryFailure error) {
      // The same cleanup as the general handler, but the reply carries the failure's own reason.
      CHUNKS.clear(actor);
      PENDING.remove(actor);
      MindMemoryPayloads.reply(player, frame.request(), mindId,
          new MindMemoryWire.Reply(3, error.reason(), null, 0));
    } catch (Exception error) {
      CHUNKS.clear(actor);
      PENDING.remove(actor);
      MindMemoryPayloads.reply(player, frame.request(), mindId,
          new MindMemoryWire.Reply(3, "io", null, 0));
    }
  }
}
