package com.sx.sporeaimod;

/**
 * Client: the last provider-profile snapshot and mutation result the server sent. generation counts
 * every arrival, so the editor can tell that something new came in.
 */
public final class MindAIProviderProfileClientState {
    private static MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot;
    private static MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result;
    private static long generation;

    private MindAIProviderProfileClientState() {
    }

    static synchronized void applySnapshot(MindAIProviderProfilePayloads.SyncProviderProfilesPayload payload) {
        snapshot = payload;
        generation++;
    }

    static synchronized void applyResult(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload payload) {
        result = payload;
        generation++;
    }

    public static synchronized MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot() {
        return snapshot;
    }

    public static synchronized MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result() {
        return result;
    }

    public static synchronized void clearResult() {
        result = null;
    }

    public static synchronized long generation() {
        return generation;
    }
}
