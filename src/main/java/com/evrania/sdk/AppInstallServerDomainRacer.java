/*
 * Probes all candidate server domains at the same time and returns the first one whose probe
 * reports it available, in order of completion rather than list order. Each call builds its own
 * thread pool with one thread per domain. Before returning, it cancels with interruption any probe
 * still running and shuts the pool down.
 */
package com.evrania.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class AppInstallServerDomainRacer {
    interface Probe {
        boolean isAvailable(AppInstallServerDomain domain);
    }

    private AppInstallServerDomainRacer() {
    }

    /**
     * Returns null for a null or empty list, and also when no probe reports true. Submitting
     * through a CompletionService lets take hand back results as they finish, so a fast domain
     * wins even if it is listed last. The loop takes exactly domains.size() results, one per
     * submitted task.
     */
    static AppInstallServerDomain firstAvailable(List<AppInstallServerDomain> domains, final Probe probe)
            throws InterruptedException {
        if (domains == null || domains.isEmpty()) {
            return null;
        }
        ExecutorService executor = Executors.newFixedThreadPool(domains.size(), new RacerThreadFactory());
        CompletionService<ProbeResult> completionService = new ExecutorCompletionService<ProbeResult>(executor);
        List<Future<ProbeResult>> futures = new ArrayList<Future<ProbeResult>>();
        try {
            for (final AppInstallServerDomain domain : domains) {
                futures.add(completionService.submit(new Callable<ProbeResult>() {
                    @Override
                    public ProbeResult call() {
                        return new ProbeResult(domain, probe.isAvailable(domain));
                    }
                }));
            }
            for (int index = 0; index < domains.size(); index++) {
                try {
                    // A probe that throws shows up here as ExecutionException and is skipped. An
                    // interrupt while waiting propagates as InterruptedException after the finally
                    // block has run.
                    ProbeResult result = completionService.take().get();
                    if (result.available) {
                        return result.domain;
                    }
                } catch (ExecutionException ignored) {
                    // Keep waiting for the remaining candidates.
                }
            }
            return null;
        } finally {
            // Runs on every exit path, including the early return, so losing probes are
            // interrupted and the pool is shut down.
            for (Future<ProbeResult> future : futures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
    }

    private static final class ProbeResult {
        final AppInstallServerDomain domain;
        final boolean available;

        ProbeResult(AppInstallServerDomain domain, boolean available) {
            this.domain = domain;
            this.available = available;
        }
    }

    private static final class RacerThreadFactory implements ThreadFactory {
        /**
         * Static, so thread names stay distinct across separate races in the same process.
         */
        private static final AtomicInteger THREAD_NUMBER = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "appinstall-domain-racer-" + THREAD_NUMBER.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
