/*
 * Static client-side receivers for the payloads the mod registers itself. Each one either copies
 * the payload's fields into SporeaiClient.ClientData, hands the whole payload to one of its apply
 * methods, or starts the totem animation or the mount sync. None of them reply or keep state of
 * their own.
 */
package com.sx.sporeaimod.network;

import com.sx.sporeaimod.MindAIProfilePayloads;
import com.sx.sporeaimod.MindPersonalityPayloads;
import com.sx.sporeaimod.SporeRideManager;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.SporeaiClient;

/** Client side of the payloads Sporeai registers itself: each puts what arrived where the client code reads it. */
public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {
    }

    /** The HUD numbers of the player's active mind. */
    public static void syncStats(Sporeai.SyncStatsPayload payload) {
        // Every sync overwrites each field, so nothing from an earlier sync survives or is merged;
        // the HUD reflects only the latest payload.
        SporeaiClient.ClientData.affection = payload.affection();
        SporeaiClient.ClientData.hivePoints = payload.hivePoints();
        SporeaiClient.ClientData.playerPoints = payload.playerPoints();
        SporeaiClient.ClientData.mindName = payload.mindName();
        SporeaiClient.ClientData.mindId = payload.mindId();
        SporeaiClient.ClientData.mindUuid = payload.mindUuid();
        SporeaiClient.ClientData.mindCount = payload.mindCount();
        SporeaiClient.ClientData.detailedIdentity = payload.detailedIdentity();
        SporeaiClient.ClientData.humanForm = payload.humanForm();
        SporeaiClient.ClientData.targetPos = payload.targetPos();
    }

    public static void syncMindList(Sporeai.SyncMindListPayload payload) {
        // The list, the active mind, the point balance and the server's game time go to ClientData
        // in one call, so they are applied together.
        SporeaiClient.ClientData.applyMindList(payload.entries(), payload.activeMindUuid(), payload.playerPoints(),
                payload.serverGameTime());
    }

    public static void syncAIProfile(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
        // The AI profile and personality payloads, including their result payloads, are passed on
        // whole; any unpacking happens inside ClientData.
        SporeaiClient.ClientData.applyMindAIProfile(payload);
    }

    public static void aiProfileResult(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
        SporeaiClient.ClientData.applyMindAIProfileResult(payload);
    }

    public static void syncPersonality(MindPersonalityPayloads.SyncMindPersonalityPayload payload) {
        SporeaiClient.ClientData.applyMindPersonality(payload);
    }

    public static void personalityResult(MindPersonalityPayloads.MindPersonalityResultPayload payload) {
        SporeaiClient.ClientData.applyMindPersonalityResult(payload);
    }

    /** The hive totem's activation animation on the player's screen. */
    public static void triggerAnimation() {
        SporeaiClient.playHiveTotemAnimation();
    }

    public static void syncMount(Sporeai.SyncMountPayload payload) {
        // The rider and vehicle are named by entity id, and mounted tells which way the change
        // goes.
        SporeRideManager.clientSyncMount(payload.vehicleId(), payload.riderId(), payload.mounted());
    }
}
