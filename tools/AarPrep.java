/*
 * Turns the AAR dependencies of an Android build into plain class files, patched resources and
 * generated R sources for a run on the JVM. main drives everything in a fixed order: it parses
 * key=value arguments into the static args map that arg() reads, compares a fingerprint of all
 * inputs, clears the previous run's output, extracts main and then test AARs, runs aapt, and only
 * then writes the marker lists and the fingerprint. Because the fingerprint is saved last, a run
 * that throws part way leaves none behind, so the next run does all the work again. extractClasses
 * records every file it writes in the static EXTRACTED list, which main saves so the next full run
 * can delete exactly those files from the shared classes directories.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin in generate-sources (JDK only, single-file launch:
 * {@code java tools/AarPrep.java key=value ...}).
 *
 * 1. Unzips every AAR named in mainList (a class path written by dependency:build-classpath) into work/NN-name,
 *    extracts its classes.jar (and libs/*.jar) into the main classes dir, rewriting old android.support
 *    references to AndroidX in non-AndroidX AARs ("jetify" by constant-pool rewrite; the build fails on a
 *    support name JETIFY does not map), and fixes aapt2-only syntax in its res/values
 *    (<id name="x"/> becomes <item name="x" type="id"/>).
 * 2. AARs only in testList (e.g. androidx.test:monitor brought by Robolectric) go to the test classes dir.
 * 3. Runs Debian's aapt once: app res first, then each AAR's res as auto-added overlays, writing R.java for the
 *    app package and (via --extra-packages) for every library whose R.txt is not empty, plus the resource
 *    apk that Robolectric loads through com/android/tools/test_config.properties.
 * Skips all work when nothing it reads has changed since the last run.
 */
public class AarPrep {
    // Jetifier subset: old support-library names -> AndroidX names (longest/most specific first).
    static final String[][] JETIFY = {
        {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
        {"android/support/v4/view/MotionEventCompat", "androidx/core/view/MotionEventCompat"},
        {"android/support/v4/view/VelocityTrackerCompat", "androidx/core/view/VelocityTrackerCompat"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
        {"android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    /**
     * Filled once by main; arg() reads the required keys and throws on a missing one, while the
     * optional keys assets, extraPackages, aapt and self are read directly.
     */
    static Map<String, String> args = new HashMap<>();
    /**
     * Every file extractClasses wrote during this run; main saves the list so the next full run
     * can delete these files before extracting again.
     */
    static final List<String> EXTRACTED = new ArrayList<>();

    public static void main(String[] a) throws Exception {
        // Splits at the first '=', so a value may itself hold '=' (key=a=b stores a=b under key);
        // a repeated key keeps its last value.
        for (String s : a) { int i = s.indexOf('='); args.put(s.substring(0, i), s.substring(i + 1)); }
        Path work = Paths.get(arg("work")), classes = Paths.get(arg("classes")),
             testClasses = Paths.get(arg("testClasses")), manifest = Paths.get(arg("manifest")),
             res = Paths.get(arg("res")), rOut = Paths.get(arg("rOut")), apk = Paths.get(arg("apk"));
        Path assets = args.containsKey("assets") ? Paths.get(arg("assets")) : null;
        List<Path> mainAars = readList(arg("mainList"));
        List<Path> testAars = new ArrayList<>(readList(arg("testList")));
        // An AAR on both lists counts as main only, so its classes land once, in the main classes
        // dir, and the test dir gets only test-only AARs.
        testAars.removeAll(mainAars);

        // Built before anything is deleted, so the check below can compare it with the value the
        // last successful run saved.
        String fp = fingerprint(a, mainAars, testAars, manifest, res, assets);
        Path fpFile = work.resolve("fingerprint.txt");
        Path marker = classes.resolve("META-INF/aar-prep.list"), testMarker = testClasses.resolve("META-INF/aar-prep-test.list");
        // An equal fingerprint is not enough: deleting the apk, either marker or the R directory
        // also forces a full run with unchanged inputs.
        if (Files.exists(fpFile) && Files.readString(fpFile).equals(fp) && Files.exists(apk)
                && Files.exists(marker) && Files.exists(testMarker) && Files.isDirectory(rOut)) {
            System.out.println("[aar-prep] up to date");
            return;
        }
        // forget what an earlier run extracted (a dependency may have been dropped or changed version)
        Path extractedList = work.resolveSibling(work.getFileName() + "-extracted.txt");
        // The list sits beside work (a work dir named aar-work gives aar-work-extracted.txt), so
        // the deleteTree(work) below cannot remove it before it is read; blank lines and already
        // missing files are skipped.
        if (Files.exists(extractedList))
            for (String f : Files.readAllLines(extractedList)) if (!f.isEmpty()) Files.deleteIfExists(Paths.get(f));
        // This also deletes fingerprint.txt, which lives inside work, and leaves rOut empty so -J
        // holds only this run's R files.
        deleteTree(work); deleteTree(rOut);
        Files.createDirectories(work); Files.createDirectories(rOut);
        Files.createDirectories(classes); Files.createDirectories(testClasses);

        List<String> resDirs = new ArrayList<>();
        Set<String> pkgs = new LinkedHashSet<>();
        StringBuilder list = new StringBuilder();
        int n = 0;
        for (Path aar : mainAars) {
            // Each AAR gets its own numbered dir that keeps list order, e.g. the third main AAR
            // core-1.2.aar unpacks to 03-core-1.2; n keeps counting through the test AARs, so no
            // two dirs share a name.
            Path dir = work.resolve(String.format("%02d-%s", ++n, stripExt(aar.getFileName().toString())));
            unzip(aar, dir);
            extractClasses(dir, classes, aar);
            list.append(aar.getFileName()).append('\n');
            Path r = dir.resolve("res");
            // Only res trees holding at least one file are passed to aapt, after fixValues has
            // rewritten their values XML in place; resDirs keeps mainList order, which becomes the
            // order of the -S options.
            if (Files.isDirectory(r) && hasFiles(r)) { fixValues(r); resDirs.add(r.toString()); }
            Path rtxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt get an R class for their manifest package; the
            // LinkedHashSet keeps a package named by two AARs once, in first-seen order.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) pkgs.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        StringBuilder testList = new StringBuilder();
        for (Path aar : testAars) {
            // Test AARs only give classes: their res is never handed to aapt and they get no R
            // class.
            Path dir = work.resolve(String.format("%02d-test-%s", ++n, stripExt(aar.getFileName().toString())));
            unzip(aar, dir);
            extractClasses(dir, testClasses, aar);
            testList.append(aar.getFileName()).append('\n');
        }
        // The app package gets its R from -J anyway, so it is left out of --extra-packages; the
        // summary's pkgs.size() + 1 counts it back in.
        pkgs.remove(manifestPackage(manifest));
        // The value is colon-separated, like aapt's own list, e.g. a.b:c.d adds two packages.
        if (args.containsKey("extraPackages")) pkgs.addAll(Arrays.asList(arg("extraPackages").split(":")));

        // -f overwrites outputs, -m writes R.java into package directories under -J, and
        // --auto-add-overlay lets an overlay add resources the base lacks instead of only
        // overriding them.
        List<String> cmd = new ArrayList<>(List.of(args.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
            "--auto-add-overlay", "--no-crunch",
            "-M", manifest.toString(), "-I", arg("androidJar"), "-F", apk.toString(), "-J", rOut.toString()));
        // The app's res comes first on the line, and aapt gives earlier -S directories precedence,
        // so an app resource wins over a same-named one from any AAR.
        cmd.add("-S"); cmd.add(res.toString());
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        // Saved with shell line continuations so a failed command can be rerun by hand; the error
        // thrown below points to this file.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        // Removing the old apk first means the exists check after aapt cannot be satisfied by an
        // earlier run's output.
        Files.deleteIfExists(apk);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        // A zero exit code alone is not taken as success; the apk must exist too.
        if (rc != 0 || !Files.exists(apk)) throw new RuntimeException("aapt failed (exit " + rc + "); command in " + work.resolve("aapt-command.txt"));

        Files.createDirectories(marker.getParent());
        // The markers hold one AAR file name per line; the test marker is written even when empty,
        // because the up-to-date check needs it to exist.
        Files.writeString(marker, list.toString());
        Files.createDirectories(testMarker.getParent());
        Files.writeString(testMarker, testList.toString());
        Files.write(extractedList, EXTRACTED);
        // Written last, only after aapt succeeded and the lists are saved.
        Files.writeString(fpFile, fp);
        System.out.println("[aar-prep] " + mainAars.size() + " main AARs, " + testAars.size() + " test AARs, "
            + resDirs.size() + " res dirs, R for " + (pkgs.size() + 1) + " packages");
    }

    /**
     * Only for required keys; a missing rOut, for example, fails with "missing argument rOut=...".
     */
    static String arg(String k) {
        String v = args.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    /**
     * Reads a class path joined by the platform separator, e.g. a.jar:b.aar:b.aar on Linux gives
     * [b.aar]: jar entries are dropped and duplicates kept once in first-seen order; a blank file
     * gives an empty list, but the file must exist.
     */
    static List<Path> readList(String file) throws IOException {
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(Pattern.quote(File.pathSeparator)))
            .filter(x -> x.endsWith(".aar")).map(Paths::get).distinct().collect(Collectors.toList());
    }

    /**
     * The raw argument line makes any option change a rebuild; each file then adds a line of path,
     * size and modification time, so a change is seen only through those two values, not content.
     */
    static String fingerprint(String[] a, List<Path> main, List<Path> test, Path manifest, Path res, Path assets) throws IOException {
        StringBuilder sb = new StringBuilder(String.join(" ", a)).append('\n');
        List<Path> files = new ArrayList<>(main); files.addAll(test); files.add(manifest);
        // Given the tool's own source path, an edit to AarPrep itself also forces a new run.
        if (args.containsKey("self")) files.add(Paths.get(args.get("self")));
        for (Path d : new Path[]{res, assets}) if (d != null && Files.isDirectory(d))
            try (Stream<Path> w = Files.walk(d)) { w.filter(Files::isRegularFile).sorted().forEach(files::add); }
        // A listed file that no longer exists is skipped rather than failing.
        for (Path f : files) if (Files.exists(f))
            sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        return sb.toString();
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalizing before the startsWith check catches entries such as ../x that would
                // land outside dest.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry; a name repeated in
                // the archive keeps its last copy.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void extractClasses(Path aarDir, Path dest, Path aar) throws IOException {
        // AndroidX itself keeps a few android.support names on purpose (AIDL, media compat): jetify only the others
        String pkg = Files.exists(aarDir.resolve("AndroidManifest.xml")) ? manifestPackage(aarDir.resolve("AndroidManifest.xml")) : "";
        boolean jetify = !pkg.startsWith("androidx.") && !pkg.startsWith("android.support.");
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        Path libs = aarDir.resolve("libs");
        if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
            // The libs jars come after classes.jar in name order, and Files.write overwrites, so a
            // class present in several jars keeps the last one's bytes.
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        for (Path jar : jars) try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
                Path out = dest.resolve(name).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + name);
                byte[] b = in.readAllBytes();
                // ISO-8859-1 maps each byte to one char, so this is a plain byte search; only
                // classes holding the support prefix somewhere are parsed and rewritten.
                if (jetify && name.endsWith(".class") && new String(b, StandardCharsets.ISO_8859_1).contains("android/support/"))
                    b = jetify(b, name, aar);
                Files.createDirectories(out.getParent());
                Files.write(out, b);
                // Recorded only after the write succeeded, so the list names only files that
                // exist.
                EXTRACTED.add(out.toString());
            }
        }
    }

    /** Rewrites the CONSTANT_Utf8 entries of a class file; everything else is copied unchanged. */
    static byte[] jetify(byte[] b, String name, Path aar) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length + 512);
        DataOutputStream out = new DataOutputStream(bo);
        // Copies the 4-byte magic and the minor and major version shorts unchanged.
        out.writeInt(in.readInt());
        out.writeShort(in.readUnsignedShort());
        out.writeShort(in.readUnsignedShort());
        // The count is one more than the number of pool slots, so valid indices run 1..count-1, as
        // the loop below uses.
        int count = in.readUnsignedShort();
        out.writeShort(count);
        Set<String> unmapped = new TreeSet<>();
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {
                    // readUTF and writeUTF use modified UTF-8 with a two-byte length, the same
                    // layout as a CONSTANT_Utf8 entry, so a longer replaced name gets its new
                    // length written.
                    String s = in.readUTF();
                    // Mappings apply in table order, each on the previous result, and match
                    // anywhere in the string, so
                    // Landroid/support/v4/view/ViewPager$OnPageChangeListener; becomes
                    // Landroidx/viewpager/widget/ViewPager$OnPageChangeListener;.
                    for (String[] m : JETIFY) s = s.replace(m[0], m[1]);
                    // Whatever still names android/support/ after mapping is collected, so one
                    // error can list every such name in this class.
                    Matcher mm = Pattern.compile("android/support/[A-Za-z0-9_/$]+").matcher(s);
                    while (mm.find()) unmapped.add(mm.group());
                    out.writeUTF(s);
                    break;
                }
                // Integer and Float constants are four bytes.
                case 3: case 4: out.writeInt(in.readInt()); break;
                // Long and Double constants take two pool slots, so i skips the next index;
                // without it the loop would read past the pool into the access flags.
                case 5: case 6: out.writeLong(in.readLong()); i++; break;
                // Class, String, MethodType, Module and Package hold one two-byte index.
                case 7: case 8: case 16: case 19: case 20: out.writeShort(in.readUnsignedShort()); break;
                // Field, method and interface-method refs, NameAndType, Dynamic and InvokeDynamic
                // hold two two-byte values, copied as one int.
                case 9: case 10: case 11: case 12: case 17: case 18: out.writeInt(in.readInt()); break;
                // MethodHandle holds a one-byte reference kind and a two-byte index.
                case 15: out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                // An unknown tag has no known length, so the rest of the pool could not be copied.
                default: throw new IOException("unknown constant pool tag " + tag + " in " + name);
            }
        }
        // Checked after the whole pool, so the message lists every unmapped name of the class,
        // sorted by the TreeSet.
        if (!unmapped.isEmpty())
            throw new IOException(aar.getFileName() + " " + name + " uses support-library names with no AndroidX mapping in AarPrep.JETIFY: " + unmapped);
        // Everything after the pool (flags, fields, methods, attributes) refers to constants by
        // index only, so it is copied byte for byte.
        in.transferTo(out);
        return bo.toByteArray();
    }

    /**
     * Matches only the self-closing form with name as its one attribute, e.g. <id name="title"/>
     * becomes <item name="title" type="id"/>; other id forms are left as they are.
     */
    static final Pattern ID_SHORT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    /** aapt (v1) does not know aapt2's <id name="x"/> shorthand used by newer AARs. */
    static void fixValues(Path res) throws IOException {
        try (Stream<Path> w = Files.walk(res)) {
            // Takes .xml files whose parent dir starts with values (values, values-v21 and the
            // like); the list is collected before any write.
            for (Path f : w.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String s = Files.readString(f);
                String t = ID_SHORT.matcher(s).replaceAll("<item name=\"$1\" type=\"id\"/>");
                // Files without a match are not rewritten, so their timestamps stay as they were.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." found in the text without parsing the XML; none found
        // throws and stops the run.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static boolean hasFiles(Path dir) throws IOException {
        // True when a regular file exists at any depth; a tree of empty directories counts as
        // empty.
        try (Stream<Path> w = Files.walk(dir)) { return w.anyMatch(Files::isRegularFile); }
    }

    /**
     * Cuts at the last dot: core-1.2.aar gives core-1.2, and a name with no dot is kept whole.
     */
    static String stripExt(String s) { int i = s.lastIndexOf('.'); return i < 0 ? s : s.substring(0, i); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Deletes each file as it is visited and each directory after its contents; a missing path
        // returns at once.
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes at) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException { Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }
}
