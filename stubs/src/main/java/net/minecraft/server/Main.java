// Stand-in for Minecraft's net.minecraft.server.Main: the dedicated-server launcher (loads the mods on the classpath, runs the server from the console).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.platform.Platform;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Stream;
import net.fabricmc.api.ModInitializer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public class Main {
    private static final Map<String, Path> MOD_ROOTS = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        // Minecraft's own launcher has no --loader option; here it chooses which loader's mods are
        // loaded, and fabric is used when the flag or its value is absent.
        int loader = List.of(args).indexOf("--loader");
        System.exit(run(Path.of(""), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out,
                loader >= 0 && loader + 1 < args.length ? args[loader + 1] : "fabric"));
    }

    public static int run(Path gameDir, BufferedReader console, PrintStream out) throws Exception { return run(gameDir, console, out, "fabric"); }

    /** Starts the server in gameDir with the mods of the loader ("fabric" or "neoforge"), then ticks 20 times a second running console lines until `stop` or end of input. */
    public static int run(Path gameDir, BufferedReader console, PrintStream out, String loader) throws Exception {
        MinecraftServer server = start(gameDir, out, loader);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try { for (String line; (line = console.readLine()) != null; ) lines.add(line); }
            catch (IOException ignored) { /* end of input */ }
            lines.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        // Minecraft runs its server loop on a thread of its own; here the calling thread ticks
        // every 50 ms and handles queued console lines between ticks.
        for (long next = System.nanoTime(); server.isRunning(); ) {
            server.runAllTasks();
            for (String line; server.isRunning() && (line = lines.poll()) != null; ) command(server, line);
            server.tickServer(() -> false);
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        stop(server);
        return 0;
    }

    public static MinecraftServer start(Path gameDir, PrintStream out) throws Exception { return start(gameDir, out, "fabric"); }

    /** Loads the loader's mods (once per process), creates the server with ./world and fires its start events; feedback goes to out. */
    public static MinecraftServer start(Path gameDir, PrintStream out, String loader) throws Exception {
        Platform.setGameFolder(gameDir);
        if (MOD_ROOTS.isEmpty()) switch (loader) {
            case "fabric" -> loadFabricMods("main");
            case "neoforge" -> MOD_ROOTS.putAll(ModLoader.load(Dist.DEDICATED_SERVER)); // neoforge.mods.toml, @Mod and subscribers
            default -> throw new IllegalArgumentException("Unknown loader: " + loader);
        }
        // Minecraft takes the world name from server.properties or its command line; here the
        // folder is always world under gameDir.
        Path world = gameDir.toAbsolutePath().normalize().resolve("world");
        MinecraftServer server = new MinecraftServer(world, dataPacks(world)) {
            @Override public boolean isDedicatedServer() { return true; }
            @Override public void sendSystemMessage(Component message) { out.println(message.getString()); }
        };
        LifecycleEvent.SERVER_STARTING.invoker().stateChanged(server);
        LifecycleEvent.SERVER_STARTED.invoker().stateChanged(server);
        return server;
    }

    /** Runs one console line as the server console (permission 4); `stop` halts the server. */
    public static void command(MinecraftServer server, String line) {
        String input = line.strip().startsWith("/") ? line.strip().substring(1) : line.strip();
        if (input.isEmpty()) return;
        // Minecraft runs stop as a registered command; here a plain stop line is handled before
        // the dispatcher ever sees it.
        if (input.equals("stop")) { server.sendSystemMessage(Component.literal("Stopping the server")); server.halt(false); return; }
        try { server.getCommands().getDispatcher().execute(input, server.createCommandSourceStack()); }
        catch (CommandSyntaxException failure) { server.sendSystemMessage(Component.literal(failure.getMessage() + ": " + input)); }
        catch (RuntimeException failure) {
            MinecraftServer.LOGGER.error("Command failed: {}", input, failure);
            server.sendSystemMessage(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public static void stop(MinecraftServer server) {
        server.halt(false);
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server);
        server.saveEverything(false, true, true);
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(server);
    }

    /** Fabric: every fabric.mod.json on the classpath is a mod; all are listed first, then their entrypoints of each kind run, kind by kind ("main", then "client" on a client). */
    public static void loadFabricMods(String... kinds) throws Exception {
        List<List<String>> entrypoints = new ArrayList<>();
        for (String kind : kinds) entrypoints.add(new ArrayList<>());
        Enumeration<URL> found = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            JsonObject meta;
            try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { meta = JsonParser.parseReader(in).getAsJsonObject(); }
            String file = url.toString();
            Path root = file.startsWith("jar:") ? Path.of(new java.net.URI(file.substring(4, file.lastIndexOf("!/"))))
                    : Path.of(url.toURI()).getParent();
            String id = meta.get("id").getAsString();
            MOD_ROOTS.put(id, root);
            Platform.addMod(id, meta.has("version") ? meta.get("version").getAsString() : "0",
                    meta.has("name") ? meta.get("name").getAsString() : id, List.of(root));
            JsonObject points = meta.has("entrypoints") ? meta.getAsJsonObject("entrypoints") : new JsonObject();
            for (int kind = 0; kind < kinds.length; kind++) if (points.has(kinds[kind])) for (JsonElement point : points.getAsJsonArray(kinds[kind]))
                entrypoints.get(kind).add(point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString());
        }
        for (String name : entrypoints.stream().flatMap(List::stream).toList()) {
            Object initializer = Class.forName(name).getDeclaredConstructor().newInstance();
            if (initializer instanceof net.fabricmc.api.ClientModInitializer client) client.onInitializeClient();
            else ((ModInitializer) initializer).onInitialize();
        }
    }

    /** The mods loaded so far, by id, with their jar or classes folder. */
    public static Map<String, Path> modRoots() { return MOD_ROOTS; }

    // The data/ folders of the mods, then of the world's datapacks/ (folders or zips); later packs win.
    public static ResourceManager dataPacks(Path world) throws IOException {
        Map<String, Path> packs = new LinkedHashMap<>(MOD_ROOTS);
        if (Files.isDirectory(world.resolve("datapacks"))) try (Stream<Path> list = Files.list(world.resolve("datapacks"))) {
            list.sorted().filter(p -> Files.isDirectory(p) || p.toString().endsWith(".zip")).forEach(p -> packs.put("file/" + p.getFileName(), p));
        }
        return packResources(packs, "data");
    }

    /** The <folder>/<namespace>/<path> files of the packs (folders or zips) as resources ("data", or "assets" on a client); later packs win. */
    public static ResourceManager packResources(Map<String, Path> packs, String folder) throws IOException {
        Map<ResourceLocation, Resource> resources = new LinkedHashMap<>();
        for (Map.Entry<String, Path> pack : packs.entrySet()) {
            Path data = (Files.isDirectory(pack.getValue()) ? pack.getValue() : FileSystems.newFileSystem(pack.getValue()).getPath("/")).resolve(folder);
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    Path relative = data.relativize(file);
                    if (relative.getNameCount() < 2) continue;
                    String namespace = relative.getName(0).toString(), path = relative.subpath(1, relative.getNameCount()).toString().replace('\\', '/');
                    if (ResourceLocation.isValidNamespace(namespace) && ResourceLocation.isValidPath(path))
                        resources.put(ResourceLocation.fromNamespaceAndPath(namespace, path), new Resource(pack.getKey(), () -> Files.newInputStream(file)));
                }
            }
        }
        return new MultiPackResourceManager(resources);
    }
}
