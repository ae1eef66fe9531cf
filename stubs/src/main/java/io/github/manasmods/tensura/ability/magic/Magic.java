// Stand-in for Tensura's io.github.manasmods.tensura.ability.magic.Magic: a spell; an unlearnt spell (remove time -3) costs more.
package io.github.manasmods.tensura.ability.magic;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.Locale;
import net.minecraft.world.entity.LivingEntity;

public class Magic extends TensuraSkill {
    public static final MagicConfig MAGIC_CONFIG = ConfigRegistry.getConfig(MagicConfig.class);

    public Magic(int modes, double auraCost, double magiculeCost) { super(modes, auraCost, magiculeCost); }

    @Override
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double aura, double magicule) {
        double factor = instance.getRemoveTime() == -3 ? MAGIC_CONFIG.unlearntCostMultiplier : 1.0;
        return super.isOutOfEnergy(entity, instance, aura * factor, magicule * factor);
    }

    public MagicType getType() { return MagicType.ELEMENTAL; }

    public enum MagicType {
        ELEMENTAL, SPIRITUAL, SUMMONING;

        public String getNamespace() { return name().toLowerCase(Locale.ROOT); }
    }

    public static class MagicConfig extends ManasConfig {
        public double unlearntCostMultiplier = 2.0;
    }
}
