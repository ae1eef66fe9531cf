// Stand-in for FML's net.neoforged.fml.ModLoader: loads the mods of each META-INF/neoforge.mods.toml on the classpath and posts mod-bus events.
package net.neoforged.fml;

import dev.architectury.platform.Platform;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class ModLoader {
    private static final Pattern ENTRY = Pattern.compile("^\\s*([A-Za-z]+)\\s*=\\s*\"([^\"]*)\"");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;", SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private ModLoader() {}

    /**
     * Lists the [[mods]] of every neoforge.mods.toml (ModList and Platform), constructs each @Mod class of the toml's root
     * with its own mod bus, registers that root's @EventBusSubscriber classes meant for the dist (MOD bus or the game bus)
     * and posts the payload registration; returns each mod's id and root (jar or folder). The client launcher then posts
     * its own mod-bus events (key mappings, client setup) with postEvent.
     */
    public static Map<String, Path> load(Dist dist) throws Exception {
        Map<String, Path> roots = new LinkedHashMap<>();
        Map<String, String> modClasses = new LinkedHashMap<>();
        List<String[]> subscribers = new ArrayList<>(); // class, mod id, bus
        Enumeration<URL> found = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (found.hasMoreElements()) {
            URL url = found.nextElement();
            String file = url.toString();
            Path root = file.startsWith("jar:") ? Path.of(new URI(file.substring(4, file.lastIndexOf("!/"))))
                    : Path.of(url.toURI()).getParent().getParent();
            List<Map<String, String>> mods;
            try (InputStream in = url.openStream()) { mods = readMods(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
            for (Map<String, String> mod : mods) {
                String id = mod.get("modId");
                roots.put(id, root);
                Platform.addMod(id, mod.getOrDefault("version", "0"), mod.getOrDefault("displayName", id), List.of(root));
                ModList.get().mods.add(new ModContainer(id, BusBuilder.builder().markerType(IModBusEvent.class).build()));
            }
            if (!mods.isEmpty()) scan(root, dist, mods.get(0).get("modId"), modClasses, subscribers);
        }
        for (Map.Entry<String, String> mod : modClasses.entrySet()) construct(container(mod.getKey()), Class.forName(mod.getValue()), dist);
        for (String[] subscriber : subscribers)
            (subscriber[2].equals("MOD") ? container(subscriber[1]).getEventBus() : NeoForge.EVENT_BUS).register(Class.forName(subscriber[0]));
        postEvent(new RegisterPayloadHandlersEvent());
        return roots;
    }

    /** Posts the event on every mod's bus in load order. */
    public static <T extends Event & IModBusEvent> T postEvent(T event) {
        for (ModContainer mod : ModList.get().mods) mod.getEventBus().post(event);
        return event;
    }

    private static ModContainer container(String id) {
        return ModList.get().getModContainerById(id).orElseThrow(() -> new IllegalStateException("No mod " + id + " in neoforge.mods.toml"));
    }

    // The mod's one public constructor, given what it asks for among its bus, its container and the dist.
    private static void construct(ModContainer container, Class<?> type, Dist dist) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = Stream.of(constructor.getParameterTypes()).map(parameter -> parameter == IEventBus.class ? container.getEventBus()
                : parameter == ModContainer.class ? container : parameter == Dist.class ? dist : null).toArray();
        try { constructor.newInstance(args); }
        catch (InvocationTargetException failure) { throw failure.getCause() instanceof Exception cause ? cause : failure; }
    }

    // The [[mods]] tables' string keys (modId, version, displayName); other tables are not needed here.
    static List<Map<String, String>> readMods(String toml) {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, String> table = null;
        for (String line : toml.split("\\R")) {
            String text = line.strip();
            if (text.startsWith("[")) table = text.startsWith("[[mods]]") ? new HashMap<>() : null;
            if (text.startsWith("[[mods]]")) mods.add(table);
            Matcher entry = ENTRY.matcher(text);
            if (table != null && entry.find()) table.put(entry.group(1), entry.group(2));
        }
        return mods;
    }

    // Reads the class annotations of the root's class files with ASM (nothing is loaded): @Mod classes and the subscribers for the dist.
    private static void scan(Path root, Dist dist, String firstMod, Map<String, String> modClasses, List<String[]> subscribers) throws IOException {
        FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root);
        try (Stream<Path> files = Files.walk(jar == null ? root : jar.getPath("/"))) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
                    String name = node.name.replace('/', '.');
                    if (annotation.desc.equals(MOD)) modClasses.put((String) values.get("value"), name);
                    if (!annotation.desc.equals(SUBSCRIBER)) continue;
                    List<?> dists = (List<?>) values.get("value"); // absent: both sides
                    if (dists != null && dists.stream().noneMatch(value -> ((String[]) value)[1].equals(dist.name()))) continue;
                    String modId = (String) values.getOrDefault("modid", "");
                    subscribers.add(new String[] {name, modId.isEmpty() ? firstMod : modId, values.containsKey("bus") ? ((String[]) values.get("bus"))[1] : "GAME"});
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
    }
}
