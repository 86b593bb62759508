// Stand-in for the game host: the child-first class loader that passes the game's and the mod's classes through Mixin.
package example.host;

import java.io.IOException;
import java.util.List;

/** Loads the mod, the library, the stand-ins and the host's game side itself; all else comes from the parent. */
final class GameLoader extends ClassLoader {
    private static final List<String> OWN = List.of("dev.welratro.", "net.minecraft.", "com.mojang.", "net.fabricmc.",
            "net.neoforged.fml.", "net.neoforged.neoforge.", "net.neoforged.api.", "example.host.game.");

    static {
        registerAsParallelCapable();
    }

    GameLoader(ClassLoader parent) {
        super("game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (OWN.stream().noneMatch(name::startsWith)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) type = define(name);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    private Class<?> define(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = HostMixinService.bytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // Null bytes let Mixin generate a synthetic class it owns; otherwise its mixins are applied.
        byte[] transformed = HostMixinService.transformer().transformClassBytes(name, name, bytes);
        if (transformed == null) throw new ClassNotFoundException(name);
        return defineClass(name, transformed, 0, transformed.length);
    }
}
