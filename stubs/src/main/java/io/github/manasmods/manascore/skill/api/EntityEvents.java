// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.EntityEvents: holds the projectile hit result type.
package io.github.manasmods.manascore.skill.api;

public final class EntityEvents {
    private EntityEvents() {}

    public enum ProjectileHitResult { DEFAULT }
}
