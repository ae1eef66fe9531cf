/*
 * Decides which single read to issue next, so that detail and page queries alternate. Nothing is
 * sent while either query is in flight. After a detail request a ready page goes first, and after
 * a page a needed detail goes first. Callers report sends and completions through detailSent,
 * detailCompleted and pageSent, and clear resets both keys and the preference.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

final class WorldgenReadScheduler {
    enum Query { NONE, DETAIL, PAGE }

    private String wantedDetailKey = "";
    private String requestedDetailKey = "";
    private boolean preferDetail = true;

    void wantDetail(String key) { wantedDetailKey = key == null ? "" : key; }
    String wantedDetailKey() { return wantedDetailKey; }
    String requestedDetailKey() { return requestedDetailKey; }

    Query next(boolean detailNeeded, boolean detailInFlight, boolean pageReady,
               boolean pageInFlight) {
        if (detailInFlight || pageInFlight) {
            return Query.NONE;
        }
        boolean detail = detailNeeded && !detailInFlight;
        boolean page = pageReady && !pageInFlight;
        if (detail && (preferDetail || !page)) return Query.DETAIL;
        if (page) return Query.PAGE;
        return detail ? Query.DETAIL : Query.NONE;
    }

    void detailSent(String key) {
        requestedDetailKey = key;
        preferDetail = false;
    }

    void detailCompleted() {
        requestedDetailKey = "";
    }

    void pageSent() {
        preferDetail = true;
    }

    void clear() {
        requestedDetailKey = "";
        wantedDetailKey = "";
        preferDetail = true;
    }
}
