package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A short description of a personality: the headline names the leading axes (60 or more, strongest
 * first), the fungal tone (明显真菌感 from 60, 重真菌感 from 80) and the style traits (strongest
 * first), joined by " · "; a profile with no leading axis is 均衡.
 */
public final class MindPersonalityDescriptor {
    public record Description(String headline, String summary) {
    }

    static final int LEADING = 60;

    private MindPersonalityDescriptor() {
    }

    public static Description describe(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> traits,
                                       String affectionStage, MindPersonalityPromptPolicy.FormContext form) {
        MindPersonalityProfile p = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
        List<String> segments = new ArrayList<>(leadingAxes(p));
        if (segments.isEmpty()) segments.add("均衡");
        if (p.fungalTone() >= 80) segments.add("重真菌感");
        else if (p.fungalTone() >= LEADING) segments.add("明显真菌感");
        if (traits != null) {
            traits.stream().filter(t -> t != null && t.name() != null && !t.name().isBlank())
                    .sorted(Comparator.comparingInt(MindPersonalityStyleTrait::strength).reversed())
                    .forEach(t -> segments.add(t.name()));
        }
        String headline = String.join(" · ", segments);
        String stage = affectionStage == null || affectionStage.isBlank() ? "-" : affectionStage;
        String summary = "以" + headline + "为主的人格；好感阶段 " + stage + "；"
                + MindPersonalityPromptPolicy.formText(form) + "。";
        return new Description(headline, summary);
    }

    /** The axes at LEADING or above, strongest first (ties in axis order). */
    static List<String> leadingAxes(MindPersonalityProfile p) {
        String[] names = {"病娇", "傲娇", "高冷", "温柔", "毒舌", "强势"};
        int[] values = {p.yandere(), p.tsundere(), p.aloof(), p.gentle(), p.sharpTongue(), p.dominant()};
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < names.length; i++) if (values[i] >= LEADING) order.add(i);
        order.sort(Comparator.comparingInt((Integer i) -> -values[i]));
        List<String> out = new ArrayList<>();
        for (int i : order) out.add(names[i]);
        return out;
    }
}
