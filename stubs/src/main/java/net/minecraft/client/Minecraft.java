// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client singleton (screen, window, options, task queue, handlers); it draws its screen into the window image with Java2D.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.GuiSpriteManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final User user;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ReloadableResourceManager resourceManager;
    private final PackRepository resourcePackRepository;
    private final TextureManager textureManager;
    private final GuiSpriteManager guiSprites = new GuiSpriteManager();
    private final LanguageManager languageManager;
    private final ToastComponent toasts = new ToastComponent();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final LevelStorageSource levelSource;
    private ClientPacketListener connection;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private volatile boolean running = true;

    /** Host constructor: the launcher creates the one client with its game directory, player name and window size. */
    public Minecraft(File gameDirectory, String username, int width, int height, ReloadableResourceManager resourceManager, PackRepository packs) {
        instance = this;
        RenderSystem.initRenderThread();
        this.gameDirectory = gameDirectory;
        this.options = new Options(this, gameDirectory);
        this.user = new User(username);
        this.window = new Window(width, height);
        this.resourceManager = resourceManager;
        this.resourcePackRepository = packs;
        this.textureManager = new TextureManager(resourceManager);
        this.languageManager = new LanguageManager(options.languageCode);
        this.levelSource = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
        this.mainRenderTarget = new MainTarget(width, height);
        resizeDisplay();
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public User getUser() { return user; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }
    public TextureManager getTextureManager() { return textureManager; }
    public GuiSpriteManager getGuiSprites() { return guiSprites; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ToastComponent getToasts() { return toasts; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public LevelStorageSource getLevelSource() { return levelSource; }
    public WorldOpenFlows createWorldOpenFlows() { return new WorldOpenFlows(this, levelSource); }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public ServerData getCurrentServer() { return currentServer; }
    /** No loading overlay is ever shown: resources reload at once. */
    public Overlay getOverlay() { return null; }
    public boolean isEnforceUnicode() { return options.forceUnicodeFont().get(); }
    public boolean isRunning() { return running; }
    public void stop() { running = false; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Outside a world, closing the screen shows the title screen. */
    public void setScreen(Screen next) {
        // When the screen is cleared inside a world, this stub keeps it null even if the player is
        // dead, unlike the game, which shows the death screen or respawns the player then.
        if (next == null && level == null) next = new TitleScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Applies the GUI scale option to the window, then resizes the screen and the window image. */
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        mainRenderTarget.resize(window.getWidth(), window.getHeight(), ON_OSX);
    }

    /** Reloads the selected language and runs the resource reload listeners; completes at once. */
    public CompletableFuture<Void> reloadResourcePacks() {
        languageManager.onResourceManagerReload(resourceManager);
        resourceManager.reload();
        return CompletableFuture.completedFuture(null);
    }

    /** Host: joins a world over the given in-memory connection. */
    public void setLevel(ClientLevel level, LocalPlayer player, ClientPacketListener connection, IntegratedServer server, ServerData data) {
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.singleplayerServer = server;
        this.currentServer = data;
    }

    public void disconnect() { disconnect(new TitleScreen()); }

    public void disconnect(Screen next) {
        ClientPacketListener old = connection;
        if (old != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        connection = null;
        level = null;
        player = null;
        singleplayerServer = null;
        currentServer = null;
        setScreen(next);
    }

    /** One client tick: queued tasks and render calls, the screen's tick, then END_CLIENT_TICK. */
    public void tick() {
        // This stub fires no START_CLIENT_TICK event and ticks no level, player or connection,
        // unlike the game's tick with Fabric.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        RenderSystem.replayQueue();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws one frame of the current screen into the window image. */
    public void render(float partialTick) {
        mainRenderTarget.setClearColor(0, 0, 0, 1);
        mainRenderTarget.clear(ON_OSX);
        if (screen == null) return;
        GuiGraphics graphics = new GuiGraphics(this, renderBuffers.bufferSource());
        int mouseX = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        screen.renderWithTooltip(graphics, mouseX, mouseY, partialTick);
        graphics.flush();
        RenderSystem.disableScissor();
    }
}
