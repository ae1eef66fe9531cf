/*
 * Keeps the client's copy of the management panel's state and moves it between the network and
 * whichever screen is showing. `receive` turns server payloads into an access-policy update, an
 * error notice, a save confirmation or a full snapshot, which the assembler builds from chunks.
 * When no server answers, `showLocal` builds a read-only catalogue from the client's own
 * registries, and `tick` switches to it after a 10-second query timeout. All state is static and
 * shared: `init` must run before the keybinding setting can change, and `reset` clears everything
 * on disconnect. System properties turn on the scripted smoke runs that `tick` and `receive` hand
 * off to.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.client.worldgen.ClientWorldgenCatalog;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenImages;
import com.garvelia.tensura_framework_control.client.worldgen.WorldgenScreen;
import com.garvelia.tensura_framework_control.config.UiAccessConfig;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.PanelResponse;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.network.SnapshotAssembler;
import com.garvelia.tensura_framework_control.network.UiAccessPolicy;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public final class FrameworkControlClient {
    /**
     * Builds one snapshot document from chunked responses; pending chunks are dropped on any error
     * reply and on reset.
     */
    private static final SnapshotAssembler ASSEMBLER = new SnapshotAssembler();
    private static final UiAccessState UI_ACCESS = new UiAccessState();
    private static UiAccessConfig localConfig;
    /**
     * Latest snapshot shown by the panel, either decoded from the server or built locally with
     * empty rules; null until the first one exists.
     */
    private static PanelSnapshot snapshot; private static int smokeTicks; private static String smokeScreen; private static long queryRequest;
    /**
     * A value of -1 means no server snapshot has been accepted since the last reset; `querying`
     * and `queryStarted` together drive the 10-second timeout in `tick`.
     */
    private static long queryStarted; private static long lastSnapshotRequest = -1; private static boolean querying;
    /**
     * True while `snapshot` comes from client registries rather than the server; `tick` uses it to
     * choose between a timeout notice and the local fallback.
     */
    private static boolean localBrowse;
    /**
     * True only while the local snapshot holds the rows of a single mob from `openLocalMob`;
     * `completeLocalCatalogue` widens it to the full catalogue once.
     */
    private static boolean selectiveLocal;
    /**
     * Panel that still receives replies while a worldgen screen sits in front of it; see `notice`
     * and `receive`.
     */
    private static FrameworkControlScreen retainedPanel;
    private FrameworkControlClient(){}
    /**
     * If loading fails, the warning is logged and the config keeps its last valid setting, so
     * start-up never stops here.
     */
    public static void init(){
        localConfig=new UiAccessConfig(Platform.getConfigFolder());
        try{localConfig.load();}catch(IOException e){FrameworkControl.LOG.warn("Could not load client keybinding preference from {}; using the last valid setting",localConfig.path(),e);}
        UI_ACCESS.local(localConfig.settings().keybindEnabled());
        FrameworkControlNetwork.clientReceiver(FrameworkControlClient::receive);
        WorldgenImages.init();
        ClientWorldgenCatalog.init();
    }
    /**
     * Clears every piece of session state, drops client rules to empty, and closes the panel
     * screens so no stale server data stays on screen.
     */
    public static void reset(){
        ClientWorldgenCatalog.reset();
        ASSEMBLER.reset(); snapshot=null; querying=false; localBrowse=false; selectiveLocal=false; retainedPanel=null; lastSnapshotRequest=-1;
        FrameworkControl.clientRules(Rules.empty());
        Minecraft client=Minecraft.getInstance();
        if(client.screen instanceof FrameworkControlScreen || client.screen instanceof RaceSkillConfigScreen)client.setScreen(null);
    }
    public static PanelSnapshot snapshot(){return snapshot;}
    /**
     * Exposes the last accepted request id only when the worldgen smoke property is set; otherwise
     * it throws.
     */
    static long snapshotRequestForValidation(){if(!Boolean.getBoolean("tensura_framework_control.client.worldgen.smoke"))throw new IllegalStateException("Validation mode is disabled");return lastSnapshotRequest;}
    public static boolean isLocalBrowse(){return localBrowse;}
    /**
     * Returns false outside a world, when no row has the key "mob:" plus the id (id "slime" needs
     * a row "mob:slime"), or when building the rows throws, so callers can keep the directory
     * open.
     */
    public static boolean openLocalMob(String id){
        Minecraft client=Minecraft.getInstance();
        if(client.level==null||client.player==null)return false;
        try{
            List<CatalogEntry> rows=Catalog.buildClientMob(client.level.registryAccess(),id);
            if(rows.stream().noneMatch(row->row.key().equals("mob:"+id)))return false;
            PanelSnapshot local=new PanelSnapshot(Rules.empty(),false,rows);
            FrameworkControlScreen screen=new FrameworkControlScreen(local);
            snapshot=local;localBrowse=true;selectiveLocal=true;client.setScreen(screen);
            screen.message(Component.translatable("tensura_framework_control.worldgen.association_view"));
            return true;
        }catch(RuntimeException | LinkageError error){
            FrameworkControl.LOG.warn("Could not inspect local mob association {}; directory remains usable",id,error);
            return false;
        }
    }
    public static boolean keybindingEnabled(){return UI_ACCESS.allowsKeybinding();}
    /**
     * The access state is fed from what the config holds after `update`, not from the argument
     * directly.
     */
    public static void setKeybindingEnabled(boolean enabled)throws IOException{
        if(localConfig==null)throw new IllegalStateException("Client settings have not been initialized");
        localConfig.update(enabled);UI_ACCESS.local(localConfig.settings().keybindEnabled());
    }
    public static Screen configScreen(Screen parent){return new ClientUiConfigScreen(parent);}
    public static void openFromKeybinding(){UI_ACCESS.openFromKeybinding(FrameworkControlClient::open);}
    /**
     * Outside a world this opens the worldgen catalogue instead. Without a network channel, or
     * with a negative request id, it shows the local catalogue at once. Otherwise it starts the
     * timeout clock and shows the waiting notice only when no server snapshot is on hand, so an
     * existing server view stays until the reply comes.
     */
    public static void open(){
        Minecraft client=Minecraft.getInstance();if(client.level==null||client.player==null){ClientWorldgenCatalog.open(client.screen);return;}
        if(!FrameworkControlNetwork.available()){querying=false;showLocal(false);return;}
        try{long request=FrameworkControlNetwork.query();
            if(request<0){showLocal(false);return;}
            queryRequest=request;queryStarted=System.nanoTime();querying=true;if(snapshot==null||localBrowse)showLocal(true);
        }catch(RuntimeException e){querying=false;showLocal(false);}
    }
    public static void retainPanel(FrameworkControlScreen panel){retainedPanel=panel;}
    /**
     * Does nothing unless the current view is the single-mob local snapshot and a world is loaded.
     */
    public static void completeLocalCatalogue(FrameworkControlScreen panel){
        Minecraft client=Minecraft.getInstance();
        if(!localBrowse||!selectiveLocal||client.level==null||client.player==null)return;
        PanelSnapshot complete=new PanelSnapshot(Rules.empty(),false,Catalog.buildClient(client.level.registryAccess()));
        snapshot=complete;selectiveLocal=false;panel.update(complete);
    }
    /**
     * Returns false for a kind with no panel section or outside a world. The panel is taken, in
     * order, from the browser, from a new screen over the current snapshot, or from the screen
     * `showLocal` just opened.
     */
    public static boolean openCategory(String kind,WorldgenScreen browser){
        Minecraft client=Minecraft.getInstance();if(PanelSection.forCatalogKind(kind)==null||client.level==null||client.player==null)return false;
        FrameworkControlScreen panel;
        if(browser.managementPanel()!=null)panel=browser.managementPanel();
        else if(snapshot!=null)panel=new FrameworkControlScreen(snapshot);
        else{
            showLocal(false);
            // `showLocal` updates a race/skill screen in place instead of opening a panel, and
            // then there is no panel to attach.
            if(!(client.screen instanceof FrameworkControlScreen current))return false;
            panel=current;
        }
        browser.attachManagementPanel(panel);retainPanel(panel);panel.showCategory(kind,browser);
        // While browsing locally with no query running, this asks the server again in the
        // background; a failure only logs, and the local view stays.
        if(localBrowse&&!querying&&FrameworkControlNetwork.available())try{long request=FrameworkControlNetwork.query();if(request>=0){queryRequest=request;queryStarted=System.nanoTime();querying=true;}}catch(RuntimeException failure){FrameworkControl.LOG.warn("Could not refresh management authority; local browsing remains available",failure);}
        return true;
    }
    /**
     * Also sets client rules to empty so nothing from an earlier server snapshot stays in force. A
     * race/skill screen is updated in place and gets the notice under request 0.
     */
    private static void showLocal(boolean waitingForServer){
        Minecraft client=Minecraft.getInstance();if(client.level==null||client.player==null)return;
        FrameworkControl.clientRules(Rules.empty());
        PanelSnapshot local=new PanelSnapshot(Rules.empty(),false,
                Catalog.buildClient(client.level.registryAccess()));
        snapshot=local;localBrowse=true;selectiveLocal=false;
        Component localNotice=Component.translatable(waitingForServer
                ?"tensura_framework_control.server_query_waiting":"tensura_framework_control.client_only_notice");
        if(client.screen instanceof RaceSkillConfigScreen current){current.update(local);current.message(0,localNotice);return;}
        FrameworkControlScreen panel;
        if(client.screen instanceof FrameworkControlScreen current){panel=current;panel.update(local);}
        else{panel=new FrameworkControlScreen(local);client.setScreen(panel);}
        panel.message(localNotice);
    }
    /**
     * The message goes to the first target that fits: the panel, the race/skill screen, the
     * retained panel behind a worldgen screen, and otherwise player chat.
     */
    private static void notice(long request,Component message){
        Minecraft client=Minecraft.getInstance();
        if(client.screen instanceof FrameworkControlScreen screen)screen.message(request,message);
        else if(client.screen instanceof RaceSkillConfigScreen screen)screen.message(request,message);
        else if(retainedPanel!=null&&WorldgenScreen.keepsPanelRepliesInBackground(client.screen))retainedPanel.message(request,message);
        else if(client.player!=null)client.player.displayClientMessage(message,false);
    }
    public static void tick(){
        ClientWorldgenCatalog.tick();
        // Worldgen smoke returns before the timeout check, so queries never time out in that mode.
        if(Boolean.getBoolean("tensura_framework_control.client.worldgen.smoke")){WorldgenClientSmoke.tick();return;}
        // 10_000_000_000 ns is 10 seconds after the query started.
        if(querying&&System.nanoTime()-queryStarted>10_000_000_000L){
            querying=false;
            // Because && binds tighter than ||, a timeout keeps a shown server snapshot or a
            // worldgen background and posts the error under request 0; otherwise it falls back to
            // the local catalogue.
            if(!localBrowse&&snapshot!=null||WorldgenScreen.keepsPanelRepliesInBackground(Minecraft.getInstance().screen))notice(0,Component.translatable("tensura_framework_control.error.timeout"));
            else showLocal(false);
        }
        // Only one smoke mode runs per tick, in the order checked here.
        if(Boolean.getBoolean("tensura_framework_control.client.only.smoke")){ClientOnlySmoke.tick();return;}
        if(Boolean.getBoolean("tensura_framework_control.client.pack.smoke")){PackWorldSmoke.tick();return;}
        if(Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")){ConcurrentClientSmoke.tick();return;}
        if(Boolean.getBoolean("tensura_framework_control.client.link.smoke")){LinkClientSmoke.tick();return;}
        if(Boolean.getBoolean("tensura_framework_control.client.responsive.smoke")){ResponsiveUiSmoke.tick(Minecraft.getInstance());return;}
        if(!Boolean.getBoolean("tensura_framework_control.client.smoke"))return;
        // Logs each change of screen class, skips accessibility onboarding, and starts counting
        // ticks only once the title screen appears; after that the count rises every tick.
        Minecraft client=Minecraft.getInstance();if(client.screen!=null&&!client.screen.getClass().getSimpleName().equals(smokeScreen)){smokeScreen=client.screen.getClass().getSimpleName();FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_SCREEN {}",smokeScreen);} if(client.screen instanceof AccessibilityOnboardingScreen)client.setScreen(new TitleScreen());if(smokeTicks==0&&!(client.screen instanceof TitleScreen))return;else smokeTicks++;
        // Script: panel opens at tick 40, screenshots at 60, 100 and 140 (skill, race, mob), tab
        // clicks at 80 (race) and 120 (mob), stop at 160.
        if(smokeTicks==40){FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_MENU_READY");client.setScreen(new FrameworkControlScreen(new PanelSnapshot(Rules.empty(),false,Catalog.buildClient(null))));}
        // A reflection failure while clicking a tab stops the client, so the run ends without the
        // ready line.
        if(smokeTicks==80||smokeTicks==120)try{if(client.screen instanceof FrameworkControlScreen panel)UiSmokeClicks.tab(panel,smokeTicks==80?"race":"mob");}catch(ReflectiveOperationException e){FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CLIENT_SMOKE_FAILED",e);client.stop();return;}
        if(smokeTicks==60||smokeTicks==100||smokeTicks==140){String tab=smokeTicks==60?"skill":smokeTicks==100?"race":"mob";Screenshot.grab(client.gameDirectory,"framework-control-smoke-"+tab+".png",client.getMainRenderTarget(),message->FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_SCREENSHOT {}",tab));}
        if(smokeTicks==160){FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CLIENT_PANEL_READY three_tabs=true readonly=true");client.stop();}
    }
    /**
     * Payloads are tried in order as access policy, smoke messages, error, save confirmation, and
     * last as a snapshot chunk.
     */
    private static void receive(FrameworkControlPayload payload){
        Minecraft client=Minecraft.getInstance();
        try{
            // Only payloads of up to 128 characters are parsed as policy, so large snapshot chunks
            // skip this parse.
            if(payload.json().length()<=128){JsonObject policyShape=ProtocolJson.object(payload.json(),128);if(policyShape.has("keybindEnabled")){UiAccessPolicy.decode(payload.json());return;}}
            if((Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")||Boolean.getBoolean("tensura_framework_control.client.link.smoke"))){JsonObject message=ProtocolJson.object(payload.json(),30_000);if(Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke")&&message.has("concurrent")){ConcurrentClientSmoke.receive(payload.json());return;}if(Boolean.getBoolean("tensura_framework_control.client.link.smoke")&&message.has("link")){LinkClientSmoke.receive(payload.json());return;}}
            PanelResponse response=PanelResponse.decode(payload.json());
            // Clears `querying` only when the error answers the query in flight. Error strings
            // with the mod's error prefix are shown as translation keys; any other text is shown
            // as written.
            if(response.error()!=null){ASSEMBLER.discardPending();String error=response.error();if(Boolean.getBoolean("tensura_framework_control.client.pack.smoke"))PackWorldSmoke.rejected(error);if(Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke"))ConcurrentClientSmoke.rejected(response.request(),error);if(querying&&response.request()==queryRequest)querying=false;if(Boolean.getBoolean("tensura_framework_control.client.link.smoke"))LinkClientSmoke.rejected(error);Component message=error.startsWith("tensura_framework_control.error.")?Component.translatable(error):Component.literal(error);notice(response.request(),message);return;}
            if(response.saved()!=null){if(Boolean.getBoolean("tensura_framework_control.client.link.smoke"))RaceSkillUiSmoke.actualSaved(response.request(),response.saved());if(client.screen instanceof FrameworkControlScreen screen)screen.saved(response.request(),response.saved());else if(client.screen instanceof RaceSkillConfigScreen screen)screen.saved(response.request(),response.saved());else if(retainedPanel!=null&&WorldgenScreen.keepsPanelRepliesInBackground(client.screen))retainedPanel.saved(response.request(),response.saved());if(Boolean.getBoolean("tensura_framework_control.client.link.smoke"))LinkClientSmoke.saved();if(Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke"))ConcurrentClientSmoke.saved(response.request(),response.saved());return;}
            // Returns null until every chunk of the document has arrived.
            SnapshotAssembler.Document document=ASSEMBLER.accept(response.id(),response.total(),response.index(),response.data(),response.open(),response.request(),System.nanoTime());
            if(document==null)return;
            PanelSnapshot incoming=PanelSnapshot.decode(document.json());
            // A snapshot with a lower rules revision than the current one is dropped; an equal
            // revision replaces it.
            if(snapshot!=null&&incoming.rules().revision()<snapshot.rules().revision())return;
            // A reply to the panel's own query opens the screen even when the document does not
            // ask to be opened.
            boolean open=document.open()||querying;querying=false;
            localBrowse=false;
            selectiveLocal=false;snapshot=incoming;lastSnapshotRequest=document.request();if(Boolean.getBoolean("tensura_framework_control.client.link.smoke"))RaceSkillUiSmoke.actualSnapshot(incoming);FrameworkControl.clientRules(snapshot.rules());if(Boolean.getBoolean("tensura_framework_control.client.link.smoke"))LinkClientSmoke.received();if(Boolean.getBoolean("tensura_framework_control.client.concurrent.smoke"))ConcurrentClientSmoke.received();
            // A new panel opens only when requested and no worldgen screen holds replies in the
            // background; otherwise the snapshot is stored for the next open.
            if(client.screen instanceof FrameworkControlScreen screen)screen.update(snapshot);else if(client.screen instanceof RaceSkillConfigScreen screen)screen.update(snapshot);else if(retainedPanel!=null&&WorldgenScreen.keepsPanelRepliesInBackground(client.screen))retainedPanel.update(snapshot);else if(open&&!WorldgenScreen.keepsPanelRepliesInBackground(client.screen))client.setScreen(new FrameworkControlScreen(snapshot));
        }catch(RuntimeException e){FrameworkControl.LOG.warn("Invalid FrameworkControl snapshot",e);}
    }
}
