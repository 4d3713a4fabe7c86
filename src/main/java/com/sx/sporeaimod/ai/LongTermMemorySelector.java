package com.sx.sporeaimod.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks the long-term memories that matter for this request, so the prompt does not carry all of
 * them. A memory scores by the terms (CJK character pairs, latin words) it shares with the
 * player's text (weight 3), the events (2) and the recent conversation (1); a score below 2 (one
 * conversation term) does not count.
 */
public final class LongTermMemorySelector {
    // Pairs that occur in nearly every prompt and memory; they say nothing about relevance.
    private static final Set<String> COMMON = Set.of("玩家", "心智", "主人", "我们", "你们", "他们", "一个", "什么",
            "这个", "那个", "没有", "现在", "自己", "事件", "可以", "the", "and", "you");

    private LongTermMemorySelector() {
    }

    /**
     * Returns at most limit memories in their stored order. With no scoring memory, the STRONG
     * route (the metamorphosis questions weigh the whole relationship) takes the newest ones and
     * other routes take none.
     */
    public static List<String> select(List<String> memories, String playerText, List<String> events,
                                      String conversation, AIRequestRoute route, int limit) {
        if (memories == null || memories.isEmpty() || limit <= 0) return List.of();
        Set<String> player = terms(playerText);
        Set<String> event = terms(events == null ? "" : String.join("\n", events));
        Set<String> recent = terms(conversation);
        List<int[]> scored = new ArrayList<>();
        for (int i = 0; i < memories.size(); i++) {
            int score = 0;
            for (String term : terms(memories.get(i))) {
                if (player.contains(term)) score += 3;
                if (event.contains(term)) score += 2;
                if (recent.contains(term)) score += 1;
            }
            if (score >= 2) scored.add(new int[]{i, score});
        }
        List<Integer> picked = new ArrayList<>();
        if (scored.isEmpty()) {
            if (route != AIRequestRoute.STRONG) return List.of();
            for (int i = Math.max(0, memories.size() - limit); i < memories.size(); i++) picked.add(i);
        } else {
            // Higher score first; among equals the newer memory wins.
            scored.sort(Comparator.<int[]>comparingInt(s -> -s[1]).thenComparingInt(s -> -s[0]));
            for (int[] s : scored.subList(0, Math.min(limit, scored.size()))) picked.add(s[0]);
            picked.sort(null);
        }
        List<String> out = new ArrayList<>();
        for (int index : picked) out.add(memories.get(index));
        return List.copyOf(out);
    }

    private static Set<String> terms(String text) {
        Set<String> out = new HashSet<>();
        if (text == null || text.isBlank()) return out;
        String lower = text.toLowerCase(Locale.ROOT);
        StringBuilder word = new StringBuilder();
        char previous = 0;
        for (int i = 0; i <= lower.length(); i++) {
            char c = i < lower.length() ? lower.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c) && c < 0x2E80) {
                word.append(c);
            } else {
                if (word.length() >= 3 && !COMMON.contains(word.toString())) out.add(word.toString());
                word.setLength(0);
            }
            boolean cjk = c >= 0x4E00 && c <= 0x9FFF;
            if (cjk && previous != 0 && !COMMON.contains("" + previous + c)) out.add("" + previous + c);
            previous = cjk ? c : 0;
        }
        return out;
    }
}
