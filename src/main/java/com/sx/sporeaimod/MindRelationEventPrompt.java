package com.sx.sporeaimod;

/** Turns a relation fact into the event text a Mind's AI receives, with how to take it. */
public final class MindRelationEventPrompt {
    private MindRelationEventPrompt() {
    }

    /** The fact, the current stage, and a line of guidance for that stage or serious event. */
    public static String render(String fact, MindRelationState current, MindRelationEvent.Type serious) {
        StringBuilder text = new StringBuilder("【同根心智关系事件】");
        text.append(fact == null ? "" : fact.trim());
        MindRelationState state = current == null ? MindRelationState.NEUTRAL : current;
        text.append(" 当前你们的关系阶段：").append(label(state)).append("。");
        if (serious != null) {
            text.append(" 这是一次严重事件，请用你自己的性格对玩家说出你此刻的反应。");
        }
        text.append(guidance(state));
        text.append(" 只描述你知道的事实，不要编造未发生的战况。");
        return text.toString();
    }

    /** The victim's view of an attack on, or the loss of, her core. */
    public static String coreVictimFact(MindRelationEvent.Type serious, String opponentName) {
        String name = opponentName == null || opponentName.isBlank() ? "另一个心智" : opponentName;
        if (serious == MindRelationEvent.Type.CORE_DESTROYED) {
            return name + " 刚刚摧毁了你的核心。";
        }
        return name + " 刚刚攻击了你的核心。";
    }

    private static String label(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌视";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    private static String guidance(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> " 你们之间已没有明显敌意，可以表现出放松或淡然。";
            case UNEASY -> " 你对她心存戒备，但还没有到动手的地步。";
            case HOSTILE -> " 你对她充满敌意，只会在自己的核心领地内还击。";
            case CONFLICT -> " 你们正在交战，你的子体可以主动攻击她的单位。";
            case TRUCE -> " 你们处于停战期，停战结束前不要主动挑起攻击。";
        };
    }
}
