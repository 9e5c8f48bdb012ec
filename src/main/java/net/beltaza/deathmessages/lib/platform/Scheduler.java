/*
 * Runs tasks on the right thread: the Bukkit scheduler's main thread, or on Folia the global
 * region and the entity's own region. Folia's schedulers are Paper API, so they are looked up once
 * by reflection and the plugin compiles against the Spigot-level API.
 */
package net.beltaza.deathmessages.lib.platform;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class Scheduler {

    private static final boolean FOLIA = exists("io.papermc.paper.threadedregions.RegionizedServer");

    // Folia-only methods; null elsewhere.
    private static final Method GLOBAL = FOLIA ? method(Server.class, "getGlobalRegionScheduler") : null;
    private static final Method GLOBAL_EXECUTE = GLOBAL == null ? null
            : method(GLOBAL.getReturnType(), "execute", Plugin.class, Runnable.class);
    private static final Method ENTITY = FOLIA ? method(Entity.class, "getScheduler") : null;
    private static final Method ENTITY_EXECUTE = ENTITY == null ? null
            : method(ENTITY.getReturnType(), "execute", Plugin.class, Runnable.class, Runnable.class, long.class);

    private Scheduler() {
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... args) {
        try {
            return owner.getMethod(name, args);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot schedule through " + method.getName(), e);
        }
    }

    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task on the main thread, or on Folia's global region. */
    public static void global(Plugin plugin, Runnable task) {
        if (GLOBAL_EXECUTE == null) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            invoke(GLOBAL_EXECUTE, invoke(GLOBAL, Bukkit.getServer()), plugin, task);
        }
    }

    /** Runs the task on the main thread, or on Folia where the entity is. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (ENTITY_EXECUTE == null) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            invoke(ENTITY_EXECUTE, invoke(ENTITY, entity), plugin, task, null, 1L);
        }
    }
}
