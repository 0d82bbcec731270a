// Stand-in for Minecraft's chat text (no registry serves it): plain text, or a translation key
// whose getString() is its text in the assets/<namespace>/lang/en_us.json files on the classpath
// (all namespaces merged), or the key itself when none has it.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Here Component is a final class; in Minecraft it is an interface, and its text also carries a
 * style and sibling components.
 */
public final class Component {
    private static Map<String, String> lang;

    private final String text;      // literal text, or the translation key
    private final boolean translatable;
    private final Object[] args;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = Objects.requireNonNull(text);
        this.translatable = translatable;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, false, new Object[0]); }

    public static Component translatable(String key, Object... args) { return new Component(key, true, args.clone()); }

    public String getString() {
        // Only en_us is read, from the classpath, unlike Minecraft, which looks keys up in the
        // selected language loaded from resource packs.
        String s = translatable ? lang().get(text) : null;
        if (s == null) return text;
        // String.format throws on a pattern it cannot use; Minecraft parses only %s, %n$s and %%
        // itself and shows the raw text on a bad pattern.
        return args.length == 0 ? s : String.format(s, args);
    }

    /** Every assets/<namespace>/lang/en_us.json on the classpath (folders and jars), read once. */
    private static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        Map<String, String> out = new HashMap<>();
        try {
            Enumeration<URL> roots = Component.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL assets = roots.nextElement();
                if (assets.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) assets.openConnection()).getJarFile();
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                            try (InputStream in = jar.getInputStream(e)) { read(in, out); }
                        }
                    }
                } else {
                    try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(assets.toURI()))) {
                        for (Path ns : namespaces) {
                            Path f = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(f)) try (InputStream in = Files.newInputStream(f)) { read(in, out); }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the lang files", e);
        }
        return lang = out;
    }

    private static void read(InputStream in, Map<String, String> out) {
        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
            out.put(e.getKey(), e.getValue().getAsString());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && c.text.equals(text) && c.translatable == translatable && Arrays.equals(c.args, args);
    }

    @Override
    public int hashCode() { return Objects.hash(text, translatable, Arrays.hashCode(args)); }

    @Override
    public String toString() { return getString(); }
}
