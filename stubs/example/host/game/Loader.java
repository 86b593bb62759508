// Stand-in for the game host: calls the mod's entry points the way Fabric Loader or FML would.
package example.host.game;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Runs inside the game class loader, once per loader kind. */
public final class Loader {
    private Loader() {}

    /** Fabric on a client: every "main" entry point, then every "client" one. */
    public static void fabric(List<String> main, List<String> client, Path gameDir) throws ReflectiveOperationException {
        FabricLoader.getInstance().setGameDir(gameDir);
        for (String name : main) ((ModInitializer) construct(name)).onInitialize();
        for (String name : client) ((ClientModInitializer) construct(name)).onInitializeClient();
    }

    /** NeoForge on a client: constructs the @Mod class with its mod bus and container, then lets it fill each registry. */
    public static void neoforge(String modClass, String modId, Path gameDir) throws ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.setDist(Dist.CLIENT);
        IEventBus bus = BusBuilder.builder().build();
        Class.forName(modClass).getConstructor(IEventBus.class, ModContainer.class).newInstance(bus, new ModContainer(modId));
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.TEST_FUNCTION)) {
            bus.post(new RegisterEvent(registry.key(), registry));
        }
    }

    private static Object construct(String name) throws ReflectiveOperationException {
        return Class.forName(name).getConstructor().newInstance();
    }
}
