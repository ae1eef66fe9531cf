/*
 * Creates one MinecraftServer per JVM on first use: the game folder is a fresh temporary
 * directory, the mod is initialised, and the world lives in its world subfolder with an empty
 * resource manager. The server-started event is then fired by hand, so the mod's start-up
 * listeners run. LedgerZombie gives tests a living entity that implements the mod's entity state
 * interfaces directly.
 */
package com.garvelia.tensura_framework_control;

import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.FrameworkControlMobSkillState;
import com.garvelia.tensura_framework_control.framework.MobSkillState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** One dedicated server of the host stand-in per test run, with the mod initialised and its world started in a temporary folder. */
public final class GameFixture {
    private static MinecraftServer server;

    private GameFixture() {}

    /**
     * synchronized so that concurrent callers share one server and initialisation runs only once;
     * later calls return the cached instance.
     */
    public static synchronized MinecraftServer server() {
        if (server != null) return server;
        try {
            Path game = Files.createTempDirectory("framework-control-game");
            // Set before init and before the server is built, so paths the mod takes from the
            // platform resolve into the temporary directory.
            Platform.setGameFolder(game);
            FrameworkControl.init();
            server = new MinecraftServer(game.resolve("world"), new MultiPackResourceManager(Map.of())) {
                // Reports a dedicated server, so code that branches on the server type takes the
                // dedicated path.
                @Override public boolean isDedicatedServer() { return true; }
            };
            // The event is invoked by hand, so listeners registered during init react as they
            // would when a real server starts.
            LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server);
            return server;
        } catch (IOException failure) { throw new UncheckedIOException(failure); }
    }

    /** A zombie carrying the ledger and the mob skill state that LivingEntityMixin and MobSkillEntityMixin add to every living entity in the game. */
    public static final class LedgerZombie extends Zombie implements FrameworkControlEntityState, FrameworkControlMobSkillState {
        /**
         * The applied EP starts at 0.0 for each new zombie.
         */
        private double appliedEP;
        private final RaceOverrideState overrides = new RaceOverrideState();
        private final MobSkillState mobSkills = new MobSkillState();

        /**
         * server() creates the shared server if needed, so a zombie can be built before any other
         * fixture call.
         */
        public LedgerZombie() { super(EntityType.ZOMBIE, server().overworld()); }
        @Override public double frameworkControl$getAppliedEP() { return appliedEP; }
        @Override public void frameworkControl$setAppliedEP(double value) { appliedEP = value; }
        @Override public RaceOverrideState frameworkControl$raceOverrides() { return overrides; }
        @Override public MobSkillState frameworkControl$mobSkills() { return mobSkills; }
    }
}
