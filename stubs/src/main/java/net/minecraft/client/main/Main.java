// Stand-in for Minecraft's net.minecraft.client.main.Main: the client launcher (loads the mods, joins a singleplayer world, runs input actions from standard input).
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.platform.Platform;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

public class Main {
    private static boolean neoforge; // the loader the one client of the process started with
    public final Minecraft minecraft;
    public final IntegratedServer server;
    public final ServerPlayer serverPlayer;
    private final MemoryConnection connection;
    private final PrintStream out;
    private int waitTicks;
    private boolean running = true;
    private String shownScreen = "";
    private long nextTick = System.nanoTime();

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        String username = "Player", world = "world", loader = "fabric";
        int width = 854, height = 480, op = 4;
        // Options are read here as pairs, so a trailing option with no value is skipped without a
        // message, and a bad number throws. Minecraft's Main uses an option parser and has no
        // --op, --world or --loader.
        for (int i = 0; i + 1 < args.length; i += 2) switch (args[i]) {
            case "--gameDir" -> gameDir = Path.of(args[i + 1]);
            case "--username" -> username = args[i + 1];
            case "--width" -> width = Integer.parseInt(args[i + 1]);
            case "--height" -> height = Integer.parseInt(args[i + 1]);
            case "--op" -> op = Integer.parseInt(args[i + 1]);
            case "--world" -> world = args[i + 1];
            case "--loader" -> loader = args[i + 1];
            default -> System.out.println("Ignored option " + args[i]);
        }
        Main game = start(gameDir, username, width, height, op, world, System.out, loader);
        game.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        game.quit();
        System.exit(0);
    }

    /**
     * Opens the client (once per process, like the game: it loads the mods and the game directory, player name and window size
     * stay), then joins the world <gameDir>/saves/<world> as the player with the op level.
     */
    public static Main start(Path gameDir, String username, int width, int height, int op, String world, PrintStream out) throws Exception {
        return start(gameDir, username, width, height, op, world, out, "fabric");
    }

    /** The same with the mods of the loader ("fabric": the main and client entrypoints; "neoforge": neoforge.mods.toml, @Mod, client subscribers). */
    public static Main start(Path gameDir, String username, int width, int height, int op, String world, PrintStream out, String loader) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            System.setProperty("java.awt.headless", "true");
            Platform.setGameFolder(gameDir);
            Path game = gameDir.toAbsolutePath().normalize();
            switch (loader) {
                case "fabric" -> net.minecraft.server.Main.loadFabricMods(); // finds the mods, runs nothing yet
                case "neoforge" -> net.minecraft.server.Main.modRoots().putAll(ModLoader.load(Dist.CLIENT));
                default -> throw new IllegalArgumentException("Unknown loader: " + loader);
            }
            neoforge = loader.equals("neoforge");
            // The game's own assets (the stand-in jar, holding the vanilla and game-mod names) come first, then the mods'.
            Map<String, Path> packs = new LinkedHashMap<>(Map.of("vanilla", Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI())));
            packs.putAll(net.minecraft.server.Main.modRoots());
            ReloadableResourceManager resources = new ReloadableResourceManager(net.minecraft.server.Main.packResources(packs, "assets"));
            minecraft = new Minecraft(game.toFile(), username, width, height, resources, new PackRepository(game.resolve("resourcepacks")));
            if (!neoforge) net.minecraft.server.Main.loadFabricMods("main", "client");
            else {
                ModLoader.postEvent(new RegisterKeyMappingsEvent());
                ModLoader.postEvent(new FMLClientSetupEvent()).runEnqueuedWork();
            }
            minecraft.reloadResourcePacks();
            minecraft.setScreen(new TitleScreen());
        }
        // Minecraft's Main starts on the title screen. Here each call builds a new integrated
        // server and player for the given world, reuses the one client, and joins the world at
        // once.
        return new Main(minecraft, minecraft.gameDirectory.toPath().resolve("saves").resolve(world), op, out);
    }

    private Main(Minecraft minecraft, Path world, int op, PrintStream out) throws Exception {
        this.minecraft = minecraft;
        this.out = out;
        server = new IntegratedServer(world, net.minecraft.server.Main.dataPacks(world)) {
            @Override public void sendSystemMessage(Component message) { out.println(message.getString()); }
        };
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(server);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server);
        String name = minecraft.getUser().getName();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op > 0) server.getPlayerList().getOps().add(new ServerOpListEntry(profile, op, false));
        serverPlayer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        serverPlayer.connection = new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), serverPlayer, CommonListenerCookie.createInitial(profile, false));
        connection = new MemoryConnection(minecraft, server, serverPlayer);
        server.overworld().addFreshEntity(serverPlayer);
        server.getPlayerList().getPlayers().add(serverPlayer);
        PlayerEvent.PLAYER_JOIN.invoker().join(serverPlayer);
        ClientLevel level = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        LocalPlayer player = new LocalPlayer(level, profile);
        player.setPermissionLevel(op);
        ClientPacketListener listener = new ClientPacketListener(new Connection(PacketFlow.CLIENTBOUND));
        minecraft.setLevel(level, player, listener, server, null);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientPlayNetworking::send, minecraft);
        minecraft.setScreen(null);
        out.println("Joined " + world.getFileName() + " as " + name + " (op level " + op + ")");
    }

    /** Until quit (or the game stops). */
    public boolean isRunning() { return running && minecraft.isRunning(); }

    /** Runs the ticks; each tick reads one action line unless a wait is pending. End of input quits. */
    public void run(BufferedReader input) {
        // Minecraft's Main reads no standard input. Here lines are read on a daemon thread into a
        // queue, so ticks go on while input waits, and end of input or a read failure queues quit.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try { for (String line; (line = input.readLine()) != null; ) lines.add(line); }
            catch (IOException ignored) { /* end of input */ }
            lines.add("quit");
        }, "Client input");
        reader.setDaemon(true);
        reader.start();
        while (isRunning()) {
            String line = waitTicks == 0 ? lines.poll() : null;
            if (line != null) action(line);
            if (isRunning()) tick();
        }
    }

    /** One game tick, 20 a second: the server (what the client sent, queued tasks, tick events), then the client (tasks, screen, END_CLIENT_TICK) and a frame. */
    public void tick() {
        java.util.concurrent.locks.LockSupport.parkNanos(nextTick - System.nanoTime());
        // A late tick moves the schedule to at most one tick behind. For example, after a 200 ms
        // stall the next tick runs at once and the other missed ticks are skipped, whereas
        // Minecraft's client runs up to ten ticks in a frame to catch up.
        nextTick = Math.max(nextTick, System.nanoTime() - 50_000_000L) + 50_000_000L;
        if (waitTicks > 0) waitTicks--;
        connection.receiveOnServer();
        server.runAllTasks();
        // The server and the client tick in turn on this one thread, with the server first,
        // whereas in Minecraft the integrated server runs on its own thread.
        server.tickServer(() -> false);
        minecraft.tick();
        if (neoforge) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // One frame is drawn per tick at a fixed partial tick of 1, whereas Minecraft draws frames
        // apart from ticks and passes the fraction of a tick that has passed.
        minecraft.render(1F);
        String screen = minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName();
        if (!screen.equals(shownScreen)) out.println("Screen: " + (shownScreen = screen));
    }

    public void tick(int ticks) { for (int i = 0; i < ticks && isRunning(); i++) tick(); }

    /** One input line: key, type, click, scroll, command, config, wait, screenshot or quit. */
    public void action(String line) {
        String[] words = line.strip().split("\\s+");
        String rest = line.strip().substring(words[0].length()).strip();
        try {
            switch (words[0]) {
                case "" -> {}
                case "key" -> minecraft.keyboardHandler.keyPress(Integer.parseInt(words[1]), 0, 0);
                case "type" -> minecraft.keyboardHandler.charTyped(rest);
                case "click" -> {
                    pointAt(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    minecraft.mouseHandler.onPress(0, true);
                    minecraft.mouseHandler.onPress(0, false);
                }
                case "scroll" -> {
                    pointAt(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    minecraft.mouseHandler.onScroll(Double.parseDouble(words[3]));
                }
                case "command" -> command(rest);
                case "config" -> config();
                case "wait" -> waitTicks = Integer.parseInt(words[1]);
                case "screenshot" -> {
                    minecraft.render(1F);
                    Path file = minecraft.gameDirectory.toPath().resolve("screenshots").resolve(rest);
                    Screenshot.grab(minecraft.gameDirectory, rest, minecraft.getMainRenderTarget(),
                            message -> out.println(java.nio.file.Files.isRegularFile(file) ? "Saved screenshot " + file : "Could not save screenshot " + file));
                }
                case "quit" -> quit();
                default -> out.println("Unknown action: " + line.strip() + " (key, type, click, scroll, command, config, wait, screenshot, quit)");
            }
        } catch (RuntimeException failure) {
            out.println("Bad action: " + line.strip() + " (" + failure + ")");
        }
    }

    /** The mod list's Config button: the first mod's registered config screen, over the current screen. */
    private void config() {
        for (ModContainer mod : ModList.get().getSortedMods()) {
            Optional<IConfigScreenFactory> factory = mod.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isPresent()) { minecraft.setScreen(factory.get().createScreen(mod, minecraft.screen)); return; }
        }
        out.println("No config screen is registered" + (neoforge ? "" : ": the Fabric mod list offers none"));
    }

    // A GUI position (scaled pixels) to the pointer's window position.
    private void pointAt(double x, double y) {
        var window = minecraft.getWindow();
        minecraft.mouseHandler.onMove(x * window.getScreenWidth() / window.getGuiScaledWidth(), y * window.getScreenHeight() / window.getGuiScaledHeight(), -1);
    }

    /** The player sends a command; the server runs it with the player's permission level, feedback goes to the player's chat. */
    public void command(String text) {
        String input = text.startsWith("/") ? text.substring(1) : text;
        connection.toServer(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(serverPlayer.getUUID());
            String name = player.getGameProfile().getName();
            CommandSourceStack source = new CommandSourceStack(message -> out.println("[Chat] " + message.getString()), player.serverLevel(),
                    server.getProfilePermissions(player.getGameProfile()), name, Component.literal(name), server, player);
            try { server.getCommands().getDispatcher().execute(input, source); }
            catch (CommandSyntaxException failure) { out.println("[Chat] " + failure.getMessage()); }
        });
    }

    /** Leaves the world (DISCONNECT), the player quits the server, and the server stops; the session ends. */
    public void quit() {
        if (!running) return;
        running = false;
        if (neoforge) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        minecraft.disconnect();
        connection.close();
        ServerPlayer player = server.getPlayerList().getPlayer(serverPlayer.getUUID());
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        server.getPlayerList().getPlayers().remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        net.minecraft.server.Main.stop(server);
        out.println("Left the world; the server stopped");
    }
}
