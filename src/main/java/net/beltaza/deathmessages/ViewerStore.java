/*
 * Keeps each player's hidden flag and last death point in two concurrent maps: byPlayer keyed by
 * UUID and byName keyed by lower-case name. load refills both maps from storage.readAll, and after
 * that reads never touch storage. hide, toggle and died each build a new immutable Entry from the
 * old one, update the maps, then pass a field map to the single writer thread, which writes and
 * flushes. Failed writes are collected in failedWrites, and shutdown retries them from memory,
 * waits for the writer and closes the storage, so it must be the last call.
 */
package net.beltaza.deathmessages;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.deathmessages.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Persisted death data per {@link UUID} in the shared storage: the hidden flag and the last
 * place of death.
 *
 * <p>Every field of a player sits in one record - {@code name}, {@code hidden} and, when the
 * player died, the death point ({@code world}/{@code x}/{@code y}/{@code z}/{@code at}). The
 * whole table is read once on load and served from memory; writes go to the store on a
 * single worker thread. {@link #shutdown()} closes the store.
 */
public final class ViewerStore {

    /** The storage table this plugin keeps to itself. */
    private static final String NS = "players";

    /** Keys of the per-player fields inside the table. */
    private static final String NAME = "name";
    private static final String HIDDEN = "hidden";
    private static final String WORLD = "world";
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";
    private static final String AT = "at";

    /** Everything remembered about one player - read from the in-memory copy, no I/O. */
    public record Entry(String name, boolean hidden, String world, int x, int y, int z, long at) {

        /** {@code true} when there is a real death point to show. */
        public boolean hasDeathPoint() {
            // Both null and "" count as no death point; EMPTY and records loaded without a world
            // use "".
            return world != null && !world.isEmpty();
        }
    }

    /**
     * get returns this shared default for unknown or null UUIDs, so callers never receive null.
     */
    private static final Entry EMPTY = new Entry("", false, "", 0, 0, 0, 0L);

    private final Plugin plugin;
    private final Storage storage;
    /** The in-memory copy after loading - writes update here, then go to the store. */
    private final Map<UUID, Entry> byPlayer = new ConcurrentHashMap<>();
    /** Reverse index lowercase name - uuid. */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();

    /** One worker so writes stay in the order they were made. */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "SKDeathMessages-Save"));
    /** Players whose write failed, so {@link #shutdown()} writes them again. */
    private final Set<UUID> failedWrites = ConcurrentHashMap.newKeySet();

    /**
     * Nothing is read here; load must run before get, hidden or uuidOf return stored data.
     */
    public ViewerStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Reads the death records into the in-memory copy. */
    public void load() {
        // Clearing both maps first makes a second load replace the data instead of merging it.
        byPlayer.clear();
        byName.clear();
        int unreadable = 0;
        for (Map.Entry<String, Map<String, String>> record : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                // Keys that are not UUIDs are counted in unreadable and skipped, so one bad key does
                // not abort loading.
                uuid = UUID.fromString(record.getKey());
            } catch (IllegalArgumentException e) {
                unreadable++;
                continue;
            }
            Map<String, String> fields = record.getValue();
            // Missing fields take defaults: name "", hidden false, world "" (no death point), and
            // 0 from number() for the numbers; the coordinates are narrowed from long to int.
            Entry entry = new Entry(
                    fields.getOrDefault(NAME, ""),
                    Boolean.parseBoolean(fields.getOrDefault(HIDDEN, "false")),
                    fields.getOrDefault(WORLD, ""),
                    (int) number(fields.get(X)),
                    (int) number(fields.get(Y)),
                    (int) number(fields.get(Z)),
                    number(fields.get(AT)));
            byPlayer.put(uuid, entry);
            // When two records share a name, the index keeps whichever was loaded last.
            indexName(uuid, entry.name());
        }
        plugin.getLogger().info("Death records for " + byPlayer.size() + " players"
                + (unreadable > 0 ? " (" + unreadable + " unreadable entries skipped)" : "") + ".");
    }

    /** A stored number or {@code 0} - a half-written entry must not take the whole table down. */
    private static long number(String value) {
        // For example, null, "" and "abc" all give 0, while " 42 " gives 42 after trimming.
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds {@code name} to the reverse index - blank names carry no lookup. */
    private void indexName(UUID uuid, String name) {
        if (name != null && !name.isEmpty()) {
            // Earlier names are never removed from the index, so uuidOf still resolves a player's
            // old name after a rename.
            byName.put(name.toLowerCase(Locale.ROOT), uuid);
        }
    }

    /** Everything remembered about {@code uuid} - all defaults for players we never saw. */
    public Entry get(UUID uuid) {
        // A null UUID goes straight to EMPTY, since ConcurrentHashMap rejects null keys.
        Entry entry = uuid == null ? null : byPlayer.get(uuid);
        return entry == null ? EMPTY : entry;
    }

    /** Whether {@code uuid} muted the broadcasts. Defaults to {@code false}. */
    public boolean hidden(UUID uuid) {
        return get(uuid).hidden();
    }

    /** Resolves a remembered name, ignoring case, or {@code null}. */
    public UUID uuidOf(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** How many players have a record at all. */
    public int size() {
        return byPlayer.size();
    }

    /**
     * Hides or shows {@code uuid}'s broadcasts and persists the change. Returns the new state.
     *
     * @param name the player's current name, kept for lookups later on
     */
    public boolean toggle(UUID uuid, String name) {
        // A player with no record is not hidden, so the first toggle hides them and returns true.
        return hide(uuid, name, !hidden(uuid));
    }

    /** Sets the hidden flag explicitly and persists it. Returns the new state. */
    public boolean hide(UUID uuid, String name, boolean hidden) {
        Entry old = get(uuid);
        // A null or empty name keeps the stored name; the death point is carried over unchanged.
        Entry updated = new Entry(name == null || name.isEmpty() ? old.name() : name, hidden,
                old.world(), old.x(), old.y(), old.z(), old.at());
        byPlayer.put(uuid, updated);
        indexName(uuid, updated.name());
        save(uuid, updated);
        return hidden;
    }

    /**
     * Records the latest place of death for {@code uuid}.
     *
     * @param name  the player's current name
     * @param world the world name of the death
     * @param x     death point x
     * @param y     death point y
     * @param z     death point z
     */
    public void died(UUID uuid, String name, String world, int x, int y, int z) {
        Entry old = get(uuid);
        // The hidden flag is kept, and the timestamp is taken here rather than from the caller.
        Entry updated = new Entry(name == null || name.isEmpty() ? old.name() : name, old.hidden(),
                world, x, y, z, System.currentTimeMillis());
        byPlayer.put(uuid, updated);
        indexName(uuid, updated.name());
        save(uuid, updated);
    }

    /** Writes one entry to the store on the writer thread; a failure is queued for {@link #shutdown()}. */
    private void save(UUID uuid, Entry entry) {
        // The field map is built on the calling thread from the immutable Entry, so the task
        // writes exactly this snapshot even if byPlayer changes later.
        Map<String, String> fields = fields(entry);
        writer.execute(() -> {
            try {
                // A successful write also removes an earlier failure for the same UUID from the
                // retry set.
                storage.write(NS, uuid.toString(), fields);
                storage.flush();
                failedWrites.remove(uuid);
            } catch (RuntimeException e) {
                // Retried once more in shutdown().
                failedWrites.add(uuid);
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save the death record of " + uuid + " - retrying when the server stops", e);
            }
        });
    }

    /** The fields one entry is stored under - an entry without a death point drops them. */
    private static Map<String, String> fields(Entry entry) {
        // LinkedHashMap keeps the fields in the order they are put.
        Map<String, String> map = new LinkedHashMap<>();
        map.put(NAME, entry.name());
        map.put(HIDDEN, String.valueOf(entry.hidden()));
        // An entry without a world writes only the name and hidden fields.
        if (entry.hasDeathPoint()) {
            map.put(WORLD, entry.world());
            map.put(X, String.valueOf(entry.x()));
            map.put(Y, String.valueOf(entry.y()));
            map.put(Z, String.valueOf(entry.z()));
            map.put(AT, String.valueOf(entry.at()));
        }
        return map;
    }

    /** Writes the failed records again, lets the pending saves finish and closes the store. */
    public void shutdown() {
        // One last try at the writes that failed during uptime, taken from the in-memory copy.
        // Queued as the writer's last task, so it runs after every pending save - their failures
        // included - and never alongside one.
        writer.execute(() -> {
            for (UUID uuid : failedWrites) {
                // The retry writes the current in-memory entry, so the latest state is saved, not
                // the snapshot whose write failed.
                Entry entry = byPlayer.get(uuid);
                if (entry == null) {
                    continue;
                }
                try {
                    storage.write(NS, uuid.toString(), fields(entry));
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.SEVERE, "Death record of " + uuid + " is lost: " + e.getMessage(), e);
                }
            }
        });
        // Stops accepting new tasks but lets the queued ones and the retry finish; awaitTermination
        // waits up to 10 seconds for them.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the death records did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the storage is still closed below.
            Thread.currentThread().interrupt();
        }
        // Closed last, after the wait for the writer and its retry loop.
        storage.close();
    }
}
