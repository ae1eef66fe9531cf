package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class RaceOverrideState {
    public static final String KEY = "tensura_framework_control_race_overrides";

    private String race = "";
    private final Map<class_2960, Entry> entries = new LinkedHashMap<>();

    private static final class Entry {
        class_1322 nativeModifier;
        class_1322 applied;
        class_1322 appliedReference;
        boolean nativePermanent;

        Entry(class_1322 nativeModifier, boolean nativePermanent,
              class_1322 applied, class_1322 appliedReference) {
            this.nativeModifier = nativeModifier;
            this.nativePermanent = nativePermanent;
            this.applied = applied;
            this.appliedReference = appliedReference;
        }
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public void clear() {
        this.entries.clear();
        this.race = "";
    }

    public void race(String currentRace) {
        if (this.race.equals(currentRace))
            return;
        this.entries.clear();
        this.race = currentRace;
    }

    public void release(class_1309 owner) {
        this.entries.forEach((attributeId, entry) -> {
            class_1324 instance = class_7923.field_41190.method_55841(attributeId)
                    .map(owner::method_5996).orElse(null);
            if (instance == null)
                return;
            class_1322 current = instance.method_6199(entry.applied.comp_2447());
            if (current == entry.appliedReference && Objects.equals(current, entry.applied))
                restore(instance, entry);
        });
        clear();
    }

    private static void restore(class_1324 instance, Entry entry) {
        instance.method_6200(entry.applied.comp_2447());
        if (entry.nativeModifier != null) {
            if (entry.nativePermanent)
                instance.method_26837(entry.nativeModifier);
            else
                instance.method_26835(entry.nativeModifier);
        }
    }

    public void refresh(class_2960 attributeId, class_1324 instance,
                        class_1322 template, Double configured) {
        Entry entry = this.entries.get(attributeId);
        class_1322 current = instance.method_6199(template.comp_2447());
        if (configured == null) {
            if (entry == null)
                return;
            if (current == entry.appliedReference && Objects.equals(current, entry.applied))
                restore(instance, entry);
            this.entries.remove(attributeId);
            return;
        }
        if (entry == null || !entry.applied.comp_2447().equals(template.comp_2447())) {
            entry = new Entry(current, permanent(instance, current), null, null);
            this.entries.put(attributeId, entry);
        } else if (current != entry.appliedReference || !Objects.equals(current, entry.applied)) {
            entry.nativeModifier = current;
            entry.nativePermanent = permanent(instance, current);
        }

        class_1322 desired = new class_1322(
                template.comp_2447(), configured, template.comp_2450());
        if (!desired.equals(current)) {
            instance.method_6200(desired.comp_2447());
            instance.method_26837(desired);
        }
        entry.applied = desired;
        entry.appliedReference = instance.method_6199(desired.comp_2447());
    }

    private static boolean permanent(class_1324 instance, class_1322 modifier) {
        return modifier != null && instance.method_26839().method_10554("modifiers", 10)
                .stream().anyMatch(tag -> ((class_2487) tag).method_10558("id")
                        .equals(modifier.comp_2447().toString()));
    }

    public class_2487 save(class_1309 owner) {
        class_2487 tag = new class_2487();
        tag.method_10582("race", this.race);
        class_2499 list = new class_2499();

        this.entries.forEach((attributeId, entry) -> {
            class_1324 instance = class_7923.field_41190.method_55841(attributeId)
                    .map(owner::method_5996).orElse(null);
            class_1322 current = instance == null ? null : instance.method_6199(entry.applied.comp_2447());
            if (current != entry.appliedReference || !Objects.equals(current, entry.applied)) {
                entry.nativeModifier = current;
                entry.nativePermanent = instance != null && permanent(instance, current);
            }

            class_2487 item = new class_2487();
            item.method_10582("attribute", attributeId.toString());
            if (entry.nativeModifier != null)
                item.method_10566("native", entry.nativeModifier.method_26860());
            item.method_10556("native_permanent", entry.nativePermanent);
            item.method_10566("applied", entry.applied.method_26860());
            list.add(item);
        });
        tag.method_10566("entries", list);
        return tag;
    }

    public void load(class_2487 tag, class_1309 owner) {
        clear();
        this.race = tag.method_10558("race");
        for (class_2520 item : tag.method_10554("entries", 10)) {
            class_2487 data = (class_2487) item;
            try {
                class_2960 attributeId = class_2960.method_60654(data.method_10558("attribute"));
                class_1322 applied = class_1322.method_26859(data.method_10562("applied"));
                class_1322 nativeModifier = data.method_10573("native", 10)
                        ? class_1322.method_26859(data.method_10562("native")) : null;
                if (applied == null || !Double.isFinite(applied.comp_2449())
                        || nativeModifier != null && !Double.isFinite(nativeModifier.comp_2449())) {
                    continue;
                }
                class_1324 instance = class_7923.field_41190.method_55841(attributeId)
                        .map(owner::method_5996).orElse(null);
                class_1322 current = instance == null ? null : instance.method_6199(applied.comp_2447());
                this.entries.put(attributeId, new Entry(nativeModifier,
                        data.method_10577("native_permanent"), applied,
                        applied.equals(current) ? current : null));
            } catch (RuntimeException exception) {
                FrameworkControl.warnOnce("race-ledger:" + data.method_10558("attribute"), exception);
            }
        }
    }
}
