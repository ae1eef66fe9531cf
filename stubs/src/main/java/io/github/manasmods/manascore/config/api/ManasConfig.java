// Stand-in for ManasCore's io.github.manasmods.manascore.config.api.ManasConfig: base type of a registered config object.
package io.github.manasmods.manascore.config.api;

public abstract class ManasConfig {
}
