package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader: starts the real Mixin library once per JVM with the mixin configs of
 * fabric.mod.json, then at each launch loads the game and the mods in a fresh class loader, whose
 * classes pass through the mixin transformer, calls the "main" entrypoints and starts the server.
 * Usage: Knot [server directory]
 */
public class Knot extends ClassLoader {
    static IMixinTransformer transformer;
    private static final String OWN_CLASSES = Knot.class.getProtectionDomain().getCodeSource().getLocation().toString();

    private Knot() {
        super(Knot.class.getClassLoader());
    }

    public static void main(String[] args) throws Exception {
        JsonObject mod;
        try (Reader reader = new InputStreamReader(Knot.class.getResourceAsStream("/fabric.mod.json"))) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (transformer == null) {
            MixinBootstrap.init();
            mod.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        }
        Knot loader = new Knot();
        loader.loadClass("net.fabricmc.loader.api.FabricLoader").getField("gameDir").set(null, Path.of(args.length > 0 ? args[0] : ""));
        // Only "main" entrypoints run here; Fabric Loader also runs "server" entrypoints on a
        // dedicated server.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Object initializer = loader.loadClass(entrypoint.getAsString()).getConstructor().newInstance();
            initializer.getClass().getMethod("onInitialize").invoke(initializer);
        }
        Object server = loader.loadClass("net.minecraft.server.dedicated.DedicatedServer").getConstructor().newInstance();
        server.getClass().getMethod("runServer").invoke(server);
    }

    /** The game and the mods, but not this launcher, are loaded here, through the mixin transformer. */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            byte[] bytes = name.startsWith(Knot.class.getPackageName()) ? null : classBytes(name);
            if (bytes == null) return super.loadClass(name, resolve);
            bytes = transformer.transformClassBytes(name, name, bytes);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** The bytes of a class built with this launcher, or null for one of a library or the JDK. */
    private static byte[] classBytes(String name) {
        String path = name.replace('.', '/') + ".class";
        URL url = Knot.class.getClassLoader().getResource(path);
        if (url == null || !url.toString().startsWith(OWN_CLASSES)) return null;
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
