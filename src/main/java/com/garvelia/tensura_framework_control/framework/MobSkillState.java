package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

public final class MobSkillState {
    public static final String KEY = "tensura_framework_control_mob_skill_policy";
    private boolean initialized;
    private boolean knownExisting;
    private RaceSkillPolicy policy = RaceSkillPolicy.empty();

    public boolean initialized() {
        return initialized;
    }

    public RaceSkillPolicy policy() {
        return policy;
    }

    public void capture(RaceSkillPolicy snapshot) {
        knownExisting = true;
        initialized = true;
        policy = snapshot;
    }

    public void existing() {
        knownExisting = true;
        initialized = true;
    }

    public void fresh() {
        if (!knownExisting) {
            initialized = false;
            policy = RaceSkillPolicy.empty();
        }
    }

    public class_2487 save(String entityId) {
        class_2487 tag = new class_2487();
        tag.method_10569("schema", 1);
        tag.method_10582("entity", entityId);
        tag.method_10556("initialized", initialized);
        write(tag, "intrinsicAdd", policy.intrinsicAdd());
        write(tag, "intrinsicRemove", policy.intrinsicRemove());
        write(tag, "learnableAdd", policy.learnableAdd());
        write(tag, "learnableRemove", policy.learnableRemove());
        return tag;
    }

    public void loaded(class_2487 parent, String entityId) {
        initialized = true;
        policy = RaceSkillPolicy.empty();
        if (!parent.method_10573(KEY, 10))
            return;
        knownExisting = true;
        class_2487 tag = parent.method_10562(KEY);
        if (tag.method_10550("schema") != 1 || !entityId.equals(tag.method_10558("entity")))
            return;
        try {
            policy = new RaceSkillPolicy(read(tag, "intrinsicAdd"), read(tag, "intrinsicRemove"),
                    read(tag, "learnableAdd"), read(tag, "learnableRemove"));
        } catch (IllegalArgumentException exception) {
            policy = RaceSkillPolicy.empty();
        }
    }

    private static void write(class_2487 tag, String key, List<String> values) {
        class_2499 list = new class_2499();
        for (String value : values)
            list.add(class_2519.method_23256(value));
        tag.method_10566(key, list);
    }

    private static List<String> read(class_2487 tag, String key) {
        class_2499 list = tag.method_10554(key, 8);
        if (list.size() > 1024)
            throw new IllegalArgumentException("Oversized monster skill snapshot");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            values.add(list.method_10608(i));
        return values;
    }
}
