// The stand-in game's part of FML: finds each mod by its neoforge.mods.toml, constructs its @Mod class with a
// mod bus, registers its @EventBusSubscriber classes and posts the registration events in the game's order.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    private static boolean loaded;

    private ModLoader() {}

    /** 加载一次：同一进程中的后续调用直接返回 */
    public static synchronized void load(Dist dist) throws IOException, ReflectiveOperationException {
        if (loaded) {
            return;
        }
        loaded = true;
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL toml : Collections.list(loader.getResources(MODS_TOML))) {
            String text;
            try (InputStream in = toml.openStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            List<String> classes = classNames(toml);
            Matcher ids = MOD_ID.matcher(text);
            while (ids.find()) {
                MOD_BUSES.add(constructMod(ids.group(1), classes, loader, dist));
            }
        }
        // 另一个模组的 FE 设备（替身）
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("standin", "fe_battery"), FeBattery.BLOCK);
        BuiltInRegistries.BLOCK_ENTITY_TYPE.register(ResourceLocation.fromNamespaceAndPath("standin", "fe_battery"), FeBattery.TYPE);

        // Only the block and block-entity registries get a RegisterEvent here, while FML posts one
        // for every registry.
        postToMods(new RegisterEvent(BuiltInRegistries.BLOCK));
        postToMods(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        postToMods(new RegisterPayloadHandlersEvent());
        if (dist == Dist.CLIENT) {
            postToMods(new EntityRenderersEvent.RegisterRenderers());
        }
    }

    private static void postToMods(Event event) {
        for (IEventBus bus : MOD_BUSES) {
            bus.post(event);
        }
    }

    private static IEventBus constructMod(String modId, List<String> classes, ClassLoader loader, Dist dist)
            throws ReflectiveOperationException {
        IEventBus modBus = BusBuilder.builder().build();
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : classes) {
            Class<?> type = Class.forName(name, false, loader);
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = type;
            }
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))
                    && List.of(subscriber.value()).contains(dist)) {
                subscribers.add(type);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No @Mod class for mod id " + modId);
        }
        // Only a public constructor taking just the mod bus is accepted, whereas FML also allows
        // ModContainer and Dist parameters.
        Constructor<?> constructor = modClass.getConstructor(IEventBus.class);
        constructor.newInstance(modBus);
        for (Class<?> type : subscribers) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
        return modBus;
    }

    /** 与 neoforge.mods.toml 同一类目录中的所有类 */
    private static List<String> classNames(URL toml) throws IOException {
        String url = toml.toString();
        Path root = Paths.get(java.net.URI.create(url.substring(0, url.length() - MODS_TOML.length())));
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(p -> p.endsWith(".class"))
                    .map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
                    .toList();
        }
    }
}
