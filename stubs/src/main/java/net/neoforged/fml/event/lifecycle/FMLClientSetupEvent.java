// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: client setup on the mod bus; enqueued work runs after all listeners.
package net.neoforged.fml.event.lifecycle;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> { task.run(); done.complete(null); });
        return done;
    }

    // Launcher side: runs the enqueued work on the calling (main) thread once the event has been posted; a failure propagates.
    public void runEnqueuedWork() {
        for (Runnable task; (task = work.poll()) != null; ) task.run();
    }
}
