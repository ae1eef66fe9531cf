// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: keeps the world folder, levels, players, rules, registries, resources, commands and a task queue; no game ticking.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;

public abstract class MinecraftServer implements CommandSource {
    public static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldFolder;
    private final ResourceManager resourceManager;
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final GameRules gameRules = new GameRules();
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(
            new MappedRegistry<>(Registries.BIOME), new MappedRegistry<>(Registries.STRUCTURE), new MappedRegistry<>(Registries.STRUCTURE_SET),
            new MappedRegistry<>(Registries.DIMENSION_TYPE), new MappedRegistry<>(Registries.LEVEL_STEM), new MappedRegistry<>(Registries.TEMPLATE_POOL),
            new MappedRegistry<>(Registries.PLACED_FEATURE), new MappedRegistry<>(Registries.CONFIGURED_FEATURE)));
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Commands commands;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private volatile boolean running = true;
    private int tickCount;
    private String localIp = "";
    private int port = -1;

    protected MinecraftServer(Path worldFolder, ResourceManager resourceManager) {
        this.worldFolder = worldFolder;
        this.resourceManager = resourceManager;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.playerList = new PlayerList(this);
        this.commands = new Commands(isDedicatedServer() ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED,
                CommandBuildContext.simple(registryAccess));
    }

    public abstract boolean isDedicatedServer();

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()); }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld exists here, unlike Minecraft, which also keeps the Nether and the End.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public GameRules getGameRules() { return gameRules; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }
    public String getLocalIp() { return localIp; }
    public int getPort() { return port; }

    public int getProfilePermissions(GameProfile profile) {
        ServerOpListEntry entry = playerList.getOps().get(profile);
        return entry != null ? entry.getLevel() : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, 4, "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now on the server thread, otherwise queues it for runAllTasks. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public boolean isRunning() { return running; }

    /** One game tick between Architectury's tick events (levels and players are not simulated). */
    public void tickServer(java.util.function.BooleanSupplier hasTimeLeft) {
        dev.architectury.event.events.common.TickEvent.SERVER_PRE.invoker().tick(this);
        tickCount++;
        dev.architectury.event.events.common.TickEvent.SERVER_POST.invoker().tick(this);
    }

    /**
     * waitForShutdown is ignored: this only clears the running flag, where Minecraft also waits
     * for the server thread to finish when it is true.
     */
    public void halt(boolean waitForShutdown) { running = false; }

    /**
     * Saves nothing and always reports success; Minecraft writes players and levels to disk here.
     */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) { return true; }
}
