/*
 * Copies a resource folder to an output folder and writes two files into its values/:
 * pinned_ids.xml, which declares every id field of R.java, and public.xml, which gives each
 * resource found the integer that R.java holds for it. main first parses R.java with readR and
 * empties the output with deleteTree. It then copies each file and collects names by type: file
 * names for most folders, and names read by readValues for values folders. Styles are keyed by
 * underscore names to match R fields, and styleNames restores the dotted name on output.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Stream;

/**
 * Build step: copies res/ to the output folder and writes values/public.xml there, pinning every
 * resource that res/ holds to its id in the first commit's R.java, which stays the R class.
 * Every R.id is declared in values/ too, since aapt 1 counts an id as defined only there.
 * Usage: java build/PublicIds.java R.java res-dir out-dir
 */
public class PublicIds {
    public static void main(String[] args) throws IOException {
        Map<String, Map<String, Integer>> ids = readR(Paths.get(args[0]));
        Path src = Paths.get(args[1]), out = Paths.get(args[2]);
        // The folder is emptied first because Files.copy without REPLACE_EXISTING throws
        // FileAlreadyExistsException for a file left by an earlier run.
        deleteTree(out);
        Map<String, Set<String>> defined = new TreeMap<>();
        Map<String, String> styleNames = new HashMap<>();
        try (Stream<Path> files = Files.walk(src)) {
            // Looping over the stream's iterator lets the copy throw IOException, which a forEach
            // lambda could not.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = out.resolve(src.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
                // Qualifiers are cut off so that variants fold into one type: drawable-hdpi gives
                // drawable, and values-zh gives values.
                String dir = file.getParent().getFileName().toString().split("-")[0];
                // Drops the extension, and also .9 for nine-patches, so btn.9.png gives btn.
                String name = file.getFileName().toString().replaceAll("(\\.9)?\\.[a-z]+$", "");
                if (dir.equals("values")) {
                    readValues(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), defined, styleNames);
                } else {
                    defined.computeIfAbsent(dir, k -> new TreeSet<>()).add(name);
                }
            }
        }
        // Whatever readValues collected as id is replaced by exactly the id fields of R.java.
        defined.put("id", new TreeSet<>(ids.getOrDefault("id", Map.of()).keySet()));
        StringBuilder idXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : defined.get("id")) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Set<String>> type : defined.entrySet()) {
            Map<String, Integer> known = ids.getOrDefault(type.getKey(), Map.of());
            for (String name : type.getValue()) {
                // R field names use underscores where resource names have dots, so Theme.App is
                // looked up as Theme_App.
                Integer id = known.get(name.replace('.', '_'));
                if (id == null) {
                    System.err.println("warning: " + type.getKey() + "/" + name + " is not in R.java");
                    continue;
                }
                String xmlName = type.getKey().equals("style") ? styleNames.getOrDefault(name, name) : name;
                // %08x writes eight hex digits, so 2130771968 becomes 0x7f010000.
                pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type.getKey(), xmlName, id));
            }
        }
        // Needed when res/ has no values folder of its own.
        Files.createDirectories(out.resolve("values"));
        Files.write(out.resolve("values/pinned_ids.xml"), (idXml + "</resources>\n").getBytes(StandardCharsets.UTF_8));
        Files.write(out.resolve("values/public.xml"), (pub + "</resources>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** type -> (field name -> value) for every int field of R.java, styleables aside. */
    static Map<String, Map<String, Integer>> readR(Path r) throws IOException {
        Map<String, Map<String, Integer>> ids = new HashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (-?\\d+|0x[0-9a-fA-F]+);");
        for (String line : Files.readAllLines(r)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find() && type != null && !type.equals("styleable")) {
                // decode accepts both decimal and 0x forms; a hex value above 0x7fffffff throws
                // NumberFormatException.
                ids.computeIfAbsent(type, k -> new HashMap<>()).put(f.group(1), Integer.decode(f.group(2)));
            }
        }
        return ids;
    }

    static void readValues(String xml, Map<String, Set<String>> defined, Map<String, String> styleNames) {
        // string-array and integer-array come before string and integer because \b also matches
        // before a hyphen, so <string-array would otherwise be read as string.
        Matcher m = Pattern.compile("<(string-array|integer-array|array|string|color|dimen|bool|integer|style|attr|item|plurals)\\b([^>]*)>").matcher(xml);
        while (m.find()) {
            Matcher name = Pattern.compile("\\bname=\"([^\"]+)\"").matcher(m.group(2));
            Matcher type = Pattern.compile("\\btype=\"([^\"]+)\"").matcher(m.group(2));
            if (!name.find()) continue;
            String tag = m.group(1), kind;
            if (tag.equals("item")) {
                if (!type.find()) continue; // an item inside a style or an array
                kind = type.group(1);
            } else if (tag.endsWith("array")) {
                kind = "array";
            } else {
                kind = tag;
            }
            String n = name.group(1);
            // Attributes named android:... are the platform's, not this package's, so they get no
            // pinned id.
            if (kind.equals("attr") && n.startsWith("android:")) continue;
            if (kind.equals("style")) {
                styleNames.put(n.replace('.', '_'), n);
                n = n.replace('.', '_');
            }
            defined.computeIfAbsent(kind, k -> new TreeSet<>()).add(n);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts each path after its children, so every folder is already empty
            // when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
