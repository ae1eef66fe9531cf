/*
 * Drives a scripted end-to-end check of the energy fields in the control panel, advancing one step
 * per tick call from the client loop. It first runs the native energy checks on the integrated
 * server thread, then opens the panel. If the target field is read-only, it confirms that Save and
 * Reset are disabled. Otherwise it performs four saves and then four resets through the real
 * widgets. After each edit it waits for the acknowledged revision, compares the snapshot with the
 * rules file read back from disk, and logs pass markers; a failed check throws.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.NativeEnergySmoke;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.level.storage.LevelResource;

final class EnergyUiSmoke {
    private static final String TARGET = "skill:tensura:aura_slash";
    /**
     * Parallel to VALUES: FIELDS[i] is saved with VALUES[i], and the same index order is reused
     * for the resets.
     */
    private static final String[] FIELDS = {"energy_aura.0", "energy_aura_multiplier.0", "energy_magicule.0", "energy_magicule_multiplier.0"};
    private static final double[] VALUES = {41, 2, 7, 3};
    /**
     * Created on the first tick that gets past the world check and never replaced, so the native
     * server run happens once per process.
     */
    private static CompletableFuture<Void> nativeRun;
    /**
     * Revision seen when editing began; eight acknowledged edits must leave the revision exactly
     * eight above it.
     */
    private static long baseRevision;
    /**
     * Revision just before the latest Save or Reset press; the edit counts as acknowledged only
     * once the snapshot reaches this value plus one.
     */
    private static long sentRevision;
    private static long nextAction;
    /**
     * Counts acknowledged edits: 0 to 3 are saves, 4 to 7 are resets of the same fields, and
     * action % 4 picks the field.
     */
    private static int action;
    private static boolean opening;
    private static boolean ready;
    private static boolean waiting;
    private static boolean done;

    private EnergyUiSmoke() {
    }

    /**
     * Returns true only after done is set and the final half-second delay has passed; every other
     * path returns false so the caller keeps ticking, and failures surface as exceptions.
     */
    static boolean tick(Minecraft client) throws Exception {
        if (done) return System.nanoTime() >= nextAction;
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null) throw new IllegalStateException("Energy UI requires the owned integrated server");
        ProductionClientPaths.verifyWorld(server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
        if (nativeRun == null) {
            nativeRun = new CompletableFuture<>();
            // Runs on the server thread and reports back through the future, so a failure there is
            // rethrown by join on a later client tick.
            server.execute(() -> {
                try {
                    NativeEnergySmoke.run(server);
                    nativeRun.complete(null);
                } catch (Throwable failure) {
                    nativeRun.completeExceptionally(failure);
                }
            });
            return false;
        }
        if (!nativeRun.isDone()) return false;
        // join rethrows a server-side failure wrapped in a CompletionException.
        nativeRun.join();

        PanelSnapshot snapshot = FrameworkControlClient.snapshot();
        // Waits until the client snapshot has caught up with the server's current rule revision
        // before touching the UI.
        if (snapshot == null || snapshot.rules().revision() != FrameworkControl.rules().revision()) return false;
        if (!(client.screen instanceof FrameworkControlScreen panel)) {
            // The open request is sent once; the flag stops repeat open calls while the screen is
            // still arriving.
            if (!opening) {
                opening = true;
                nextAction = System.nanoTime() + 500_000_000L;
                FrameworkControlClient.open();
            }
            return false;
        }
        if (!ready) {
            // The native fixtures must leave no rule entries behind, so every later revision bump
            // comes from these UI edits.
            check(snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                    "native payment fixtures restored rules before real UI edits");
            var predator = snapshot.catalog().stream()
                    .filter(candidate -> candidate.key().equals("skill:tensura:predator"))
                    .findFirst().orElseThrow();
            select(panel, predator, "energy_aura.0");
            ClientOnlySmoke.verifyNativeModeLabels(panel, predator);
            var row = snapshot.catalog().stream()
                    .filter(entry -> entry.key().equals(TARGET))
                    .findFirst().orElseThrow();
            // noneMatch is also true when the target has no such field, so a missing field takes
            // this read-only path too; it expects both buttons disabled and finishes without
            // edits.
            if (row.fields().stream().filter(field -> field.key().equals(FIELDS[0]))
                    .noneMatch(CatalogEntry.Field::editable)) {
                select(panel, row, FIELDS[0]);
                check(!button(panel, "save").active && !button(panel, "reset").active,
                        "replaced payment entry disables actual production energy buttons");
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PRODUCTION_ENERGY_UI_READONLY_PASS pid={}",
                        ProcessHandle.current().pid());
                nextAction = System.nanoTime() + 500_000_000L;
                return false;
            }
            baseRevision = snapshot.rules().revision();
            ready = true;
        }
        if (waiting) {
            // Both the revision bump and an empty pending edit are required before the result is
            // judged.
            if (snapshot.rules().revision() != sentRevision + 1
                    || ((PanelEditSession) member(panel, "editing")).pending() != null) return false;
            int index = action % FIELDS.length;
            Double stored = snapshot.rules().get(TARGET, FIELDS[index]);
            // Example: action 5 gives index 1, the aura multiplier field, after a reset, so the
            // stored value must be null; action 1 would instead expect 2.0.
            check(action < FIELDS.length ? Double.valueOf(VALUES[index]).equals(stored) : stored == null,
                    "actual production energy UI acknowledged " + FIELDS[index]
                            + (action < FIELDS.length ? " save" : " reset"));
            // Reading the file again shows the acknowledged snapshot was also written to disk, not
            // only sent to the client.
            Rules saved = new RuleStore(server.getWorldPath(LevelResource.ROOT)
                    .resolve("serverconfig/tensura_framework_control/rules.json")).read();
            check(saved.equals(snapshot.rules()),
                    "energy acknowledgement matches actual independent-world disk rules");
            waiting = false;
            action++;
            nextAction = System.nanoTime() + 500_000_000L;
            // After the fourth acknowledgement all saves are in place, so the configured state is
            // captured before the resets start.
            if (action == FIELDS.length) screenshot(client, "production-energy-configured");
            if (action == FIELDS.length * 2) {
                check(snapshot.rules().entries().isEmpty()
                                && snapshot.rules().revision() == baseRevision + 8,
                        "four production energy saves and resets restore native rules");
                screenshot(client, "production-energy-reset");
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PRODUCTION_ENERGY_UI_PASS edits=8 revision={} pid={}",
                        snapshot.rules().revision(), ProcessHandle.current().pid());
                return false;
            }
        }
        // Enforces the half-second spacing set after each acknowledgement before the next press.
        if (System.nanoTime() < nextAction) return false;
        var row = snapshot.catalog().stream()
                .filter(entry -> entry.key().equals(TARGET))
                .findFirst().orElseThrow();
        select(panel, row, FIELDS[action % FIELDS.length]);
        // Recorded before pressing, so the waiting branch can require exactly one revision step
        // for this edit.
        sentRevision = snapshot.rules().revision();
        if (action < FIELDS.length) {
            ((EditBox) member(panel, "value")).setValue(Double.toString(VALUES[action]));
            check(button(panel, "save").active, "supported production energy field has an active Save button");
            button(panel, "save").onPress();
        } else {
            check(button(panel, "reset").active,
                    "supported production energy field has an active Reset button");
            button(panel, "reset").onPress();
        }
        waiting = true;
        return false;
    }

    /**
     * Navigates the panel the way a player would: skill tab, cleared source filter, search by
     * entry id, first catalog row, then the field. Each step is checked against the screen's
     * private selection state. The loop only proves the field exists in the row, throwing before
     * the field click if it does not.
     */
    private static void select(FrameworkControlScreen panel, CatalogEntry row, String field) throws Exception {
        check(UiSmokeClicks.tab(panel, "skill"), "actual production skill tab click");
        ((EditBox) member(panel, "source")).setValue("");
        ((EditBox) member(panel, "search")).setValue(row.id());
        check(UiSmokeClicks.catalogRow(panel, 0), "actual production first row click");
        check(member(panel, "selectedKey").equals(row.key()),
                "actual production row click selects " + row.id());
        int index = -1;
        for (int i = 0; i < row.fields().size(); i++) {
            if (row.fields().get(i).key().equals(field)) {
                index = i;
                break;
            }
        }
        if (index < 0) throw new IllegalStateException("Missing production energy field: " + field);
        check(UiSmokeClicks.field(panel, row, field), "actual production field click");
        check(member(panel, "selectedField").equals(field),
                "actual production scroll and field click selects " + field);
    }

    /**
     * Reads a private field declared directly on FrameworkControlScreen by reflection; names must
     * match that class's own fields, since getDeclaredField does not search superclasses.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        var field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    private static Button button(FrameworkControlScreen panel, String name) throws Exception {
        return (Button) member(panel, name);
    }

    private static void screenshot(Minecraft client, String name) {
        // Writes name.png under the game directory; the completion message passed to the callback
        // is discarded.
        Screenshot.grab(client.gameDirectory, name + ".png", client.getMainRenderTarget(), ignored -> {
        });
    }

    /**
     * Throws AssertionError on failure; each passing check is logged with its message.
     */
    private static void check(boolean accepted, String message) {
        if (!accepted) throw new AssertionError(message);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PRODUCTION_ENERGY_UI_CHECK_PASS {}", message);
    }
}
