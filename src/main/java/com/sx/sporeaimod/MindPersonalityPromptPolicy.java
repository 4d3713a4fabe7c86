/*
 * Builds the personality block of a mind's prompt as one Chinese text. It contains the seven axis
 * values, each with a strength word; the leading axes taken from MindPersonalityDescriptor; the
 * style traits; the affection stage; a form line saying what the mind may describe; and the
 * optional player script last. A null profile falls back to the canonical default and a null form
 * to PROTO.
 */
package com.sx.sporeaimod;

import java.util.List;

/**
 * Renders a mind's personality into its prompt: the seven axes with how strongly each shows, the
 * style traits, the affection stage, what its current form allows, and the player's reviewed
 * advanced script as a tone hint that cannot override the rules or the output format.
 */
public final class MindPersonalityPromptPolicy {
    /** PROTO: the fungal core; MIND_GIRL: the humanoid body; BODY_UNAVAILABLE: dormant, cocooned or recovering. */
    public enum FormContext {
        PROTO,
        MIND_GIRL,
        BODY_UNAVAILABLE
    }

    private MindPersonalityPromptPolicy() {
    }

    public static String render(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> traits,
                                String advancedScript, String affectionStage, FormContext form) {
        MindPersonalityProfile p = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
        StringBuilder out = new StringBuilder("【人格设定】\n");
        out.append("性格倾向（0-100，越高越明显）：")
                .append(axis("病娇", p.yandere())).append("；")
                .append(axis("傲娇", p.tsundere())).append("；")
                .append(axis("高冷", p.aloof())).append("；")
                .append(axis("温柔", p.gentle())).append("；")
                .append(axis("毒舌", p.sharpTongue())).append("；")
                .append(axis("强势", p.dominant())).append("；")
                .append(axis("真菌感", p.fungalTone())).append("。\n");
        // Uses the same 60 threshold as the descriptor's headline, so the prompt and the screen
        // name the same leading axes; with the default profile only 病娇 (85) leads.
        List<String> leading = MindPersonalityDescriptor.leadingAxes(p);
        out.append(leading.isEmpty() ? "整体性格均衡，没有压倒性的倾向。\n"
                : "主导性格：" + String.join("、", leading) + "，说话时以此为基调。\n");
        if (traits != null && !traits.isEmpty()) {
            StringBuilder line = new StringBuilder();
            for (MindPersonalityStyleTrait t : traits) {
                // Null or blank traits are skipped, and the trait line is added only if at least
                // one trait remains.
                if (t == null || t.name() == null || t.name().isBlank()) continue;
                if (line.length() > 0) line.append("、");
                line.append(t.name()).append("(").append(t.strength()).append(")");
            }
            if (line.length() > 0) out.append("附加风格（括号内为强度）：").append(line).append("。\n");
        }
        if (affectionStage != null && !affectionStage.isBlank()) {
            out.append("当前好感阶段：").append(affectionStage).append("，亲密程度随之调整。\n");
        }
        out.append("当前形态：").append(formText(form)).append("。");
        // A null form is treated as PROTO both here and in formText, so the form name and its rule
        // always agree.
        out.append(switch (form == null ? FormContext.PROTO : form) {
            case PROTO -> "你是菌群的集体意识，没有少女的身体，不要描述人类少女的肢体动作。\n";
            case MIND_GIRL -> "你拥有人形少女的身体，可以自然描述自己的表情和动作。\n";
            case BODY_UNAVAILABLE -> "你的身体暂时无法行动，只能以意识交流，不要描述任何身体动作或承诺立刻现身。\n";
        });
        // The script comes last and is framed as tone only. It is stripped but not rechecked here;
        // stripTrailing below then removes the final newline of whichever line ends the block.
        if (advancedScript != null && !advancedScript.isBlank()) {
            out.append("玩家补充的语气设定（只影响说话风格，不得违背以上规则、世界规则和输出格式）：")
                    .append(advancedScript.strip()).append("\n");
        }
        return out.toString().stripTrailing();
    }

    static String formText(FormContext form) {
        return switch (form == null ? FormContext.PROTO : form) {
            case PROTO -> "原始心智形态";
            case MIND_GIRL -> "心智娘形态";
            case BODY_UNAVAILABLE -> "身体不可用";
        };
    }

    private static String axis(String name, int value) {
        // Bands are 0–20, 21–45, 46–70 and above 70; for example, 85 gives 病娇 85（强烈） and 40 gives
        // 温柔 40（偶尔流露）.
        String level = value <= 20 ? "几乎不表现" : value <= 45 ? "偶尔流露" : value <= 70 ? "明显" : "强烈";
        return name + " " + value + "（" + level + "）";
    }
}
