/*
 * Keeps per-field text drafts and at most one save request in flight. submit starts a request,
 * acknowledge records its revision, and synchronizedRevision clears it once that revision arrives;
 * reject and timeout drop it instead.
 */
package com.garvelia.tensura_framework_control.client;

import java.util.HashMap;
import java.util.Map;

/** Client-only uncommitted text and pending-save state. */
public final class PanelEditSession {
    public record Target(String entry, String field) {}
    /**
     * acknowledgedRevision stays null until the server acknowledges the matching request.
     */
    public record Pending(long request, Target target, String text, boolean reset, long started, Long acknowledgedRevision) {}

    private final Map<Target, String> drafts = new HashMap<>();
    private Pending pending;

    public String draft(Target target) { return drafts.get(target); }
    public boolean dirty(Target target) { return drafts.containsKey(target); }
    /**
     * A null target is ignored; stored text marks the field dirty until it is synchronized.
     */
    public void draft(Target target, String text) { if (target != null) drafts.put(target, text); }
    public Pending pending() { return pending; }

    public void submit(long request, Target target, String text, boolean reset, long now) {
        // Only one request may be in flight, and request ids must be positive.
        if (request <= 0 || target == null || pending != null) throw new IllegalStateException("Invalid pending edit");
        pending = new Pending(request, target, text, reset, now, null);
    }

    public void acknowledge(long request, long revision) {
        if (pending != null && pending.request() == request && revision >= 0)
            pending = new Pending(pending.request(), pending.target(), pending.text(),
                    pending.reset(), pending.started(), revision);
    }

    public boolean synchronizedRevision(long revision) {
        // Finishes only after an acknowledgement and once a revision at least that high arrives.
        if (pending == null || pending.acknowledgedRevision() == null || revision < pending.acknowledgedRevision()) return false;
        // The draft is removed only if it still equals the submitted text, so typing done after
        // the submit is kept.
        if (pending.text().equals(drafts.get(pending.target()))) drafts.remove(pending.target());
        pending = null;
        return true;
    }

    public boolean reject(long request) {
        if (pending == null || pending.request() != request) return false;
        pending = null;
        return true;
    }

    public boolean timeout(long now) {
        // Drops a request older than 10_000_000_000 units, which is ten seconds when now comes
        // from System.nanoTime.
        if (pending != null && now - pending.started() > 10_000_000_000L) {
            pending = null;
            return true;
        }
        return false;
    }
}
