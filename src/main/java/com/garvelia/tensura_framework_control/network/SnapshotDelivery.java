/*
 * Runs the encoder, splits its result with SnapshotChunks.split and hands the chunk list to the
 * sender. It returns true only when all three steps finish, and false after logging any
 * RuntimeException.
 */
package com.garvelia.tensura_framework_control.network;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SnapshotDelivery {
    private SnapshotDelivery() {
    }

    public static boolean send(
        Supplier<String> encodedDocument,
        Consumer<List<String>> sender,
        Consumer<RuntimeException> log
    ) {
        try {
            // Encoding or sending failures are reported instead of propagated.
            sender.accept(SnapshotChunks.split(encodedDocument.get()));
            return true;
        } catch (RuntimeException error) {
            log.accept(error);
            return false;
        }
    }
}
