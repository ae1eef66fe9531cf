// Stand-in for Architectury's dev.architectury.utils.Env: the logical side.
package dev.architectury.utils;

public enum Env {
    CLIENT,
    SERVER
}
