// Stand-in for ManasCore's io.github.manasmods.manascore.config.api.ManasSubConfig: base type of a config section.
package io.github.manasmods.manascore.config.api;

public abstract class ManasSubConfig {
}
