/*
 * Build step (generate-sources) of the plain Maven build: Maven resolves AARs but puts none on a
 * class path, and there is no Android Gradle plugin. This program unpacks each AAR copied by
 * maven-dependency-plugin (classes into target/classes, test-only ones into target/test-classes),
 * runs Debian's aapt over src/main/res, Capacitor's res and every AAR's res into an .ap_ with the
 * R classes of the libraries, and writes Robolectric's test_config.properties.
 *
 * Usage: java build/PrepareAndroid.java <target dir> <capacitor src/main dir>
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Android framework resources that both aapt runs include with -I, so the build needs this
     * file at this absolute path.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Packages whose R class is hand-written in the first commit: aapt's copy is dropped. */
    static final List<String> OWN_R = List.of("com.example.palmaardemo", "com.garvodor.iminprinter",
            "com.lanvivia.checkinpalm960", "androidx.coordinatorlayout");

    /**
     * Takes two arguments and finds the project's own src/main from the working directory, so it
     * must run from the project root; every later path is absolute, and the properties file
     * receives these absolute paths.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path capacitor = Paths.get(args[1]).toAbsolutePath();
        Path base = Paths.get("").toAbsolutePath();
        Path work = target.resolve("android");
        // The work directory is rebuilt on every run so unpacked AAR trees and res folders from
        // earlier runs never reach aapt; target/classes and target/test-classes are only added to,
        // never cleared.
        deleteTree(work);
        Files.createDirectories(work);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Set<String> mainAars = new HashSet<>();
        // Main AARs give classes, res folders and package names; list yields them sorted, so the
        // order of -S folders and of extracted classes is the same on every run.
        for (Path aar : list(target.resolve("aar-main"))) {
            mainAars.add(aar.getFileName().toString());
            unpackAar(aar, work.resolve("aar"), classes, resDirs, packages);
        }
        for (Path aar : list(target.resolve("aar-test"))) {
            // An AAR in both folders is unpacked once, as main, since its classes already sit in
            // target/classes; with null lists unpackAar stops after the classes.
            if (!mainAars.contains(aar.getFileName().toString())) {
                unpackAar(aar, work.resolve("aar-test"), testClasses, null, null);
            }
        }
        // The TreeSet keeps the joined package list sorted and free of duplicates.
        packages.add("com.getcapacitor.android");
        packages.addAll(OWN_R);
        // This package stays out of --extra-packages but is still in OWN_R, so any R.java aapt
        // writes for it is removed below; test_config names it as the custom package.
        packages.remove("com.lanvivia.checkinpalm960");

        // framework-res.apk is API 29; AndroidX uses android:lStar (API 31): a tiny second "android".
        Path lstar = work.resolve("lstar");
        Files.createDirectories(lstar.resolve("res/values"));
        Files.writeString(lstar.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(lstar.resolve("res/values/values.xml"), "<resources>\n"
                + "  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        // Built before the main run because this apk is the second -I include there.
        Path lstarApk = work.resolve("lstar.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", lstar.resolve("AndroidManifest.xml").toString(),
                "-S", lstar.resolve("res").toString(), "-I", FRAMEWORK, "-F", lstarApk.toString()));

        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path ap = work.resolve("resources.ap_");
        // -m puts each R.java in a folder per package below -J, and --auto-add-overlay lets later
        // -S folders add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-I", lstarApk.toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-S", capacitor.resolve("res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // A missing asset folder adds no -A flag instead of making aapt fail.
        for (Path assets : List.of(base.resolve("src/main/assets"), capacitor.resolve("assets"))) {
            if (Files.isDirectory(assets)) {
                cmd.add("-A");
                cmd.add(assets.toString());
            }
        }
        // Packages are joined with ':', for example a.b and c.d give a.b:c.d, and aapt writes an
        // R.java for each besides the manifest's own.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", gen.toString(), "-F", ap.toString()));
        run(cmd);
        // Runs after aapt, which writes all R classes in one pass; deleteIfExists tolerates a
        // package aapt wrote nothing for.
        for (String pkg : OWN_R) {
            Files.deleteIfExists(gen.resolve(pkg.replace('.', '/')).resolve("R.java"));
        }

        // Placed in test-classes at this resource path so it is found on the test class path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + ap + "\n"
                + "android_custom_package=com.lanvivia.checkinpalm960\n");
    }

    /**
     * Returns the .aar files of dir sorted, or an empty list when dir is not a directory, so a
     * missing aar-main or aar-test folder just skips that step.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips one AAR; its classes.jar and libs/*.jar go into classesOut, its res/ to aapt. */
    static void unpackAar(Path aar, Path into, Path classesOut, List<Path> resDirs, Set<String> packages)
            throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = into.resolve(name);
        unzip(Files.newInputStream(aar), dir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        // All jars unpack into the same classesOut, so a class present in two jars keeps the copy
        // of whichever was unzipped last.
        for (Path jar : jars) {
            unzip(Files.newInputStream(jar), classesOut);
        }
        if (resDirs == null) return;
        Path res = dir.resolve("res");
        if (Files.isDirectory(res)) {
            rewriteIds(res);
            resDirs.add(res);
        }
        Path manifest = dir.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // Only the first package attribute counts, and only an AAR with a res folder adds its
            // package, so a library without resources gets no R class.
            if (m.find() && Files.isDirectory(res)) packages.add(m.group(1));
        }
    }

    /** aapt v1 doesn't read aapt2's {@code <id name="x"/>} in values. */
    static void rewriteIds(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Every .xml whose parent folder name starts with values, such as values or
            // values-v21, is checked; other resource folders are left alone.
            for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = Files.readString(p);
                // For example <id name="title" /> becomes <item name="title" type="id"/>; the file
                // is written only if something changed.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
                if (!fixed.equals(text)) Files.writeString(p, fixed);
            }
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dir, such as ../x, are skipped rather than
                // written.
                Path out = dir.resolve(e.getName()).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else if (!e.getName().equals("META-INF/MANIFEST.MF")) {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, with stderr merged into it, so aapt cannot
        // block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        for (String line : out.split("\n")) {
            // One harmless warning per use of the lStar attribute from the second "android" package.
            if (!line.isBlank() && !line.contains("entry count inconsistent") && !line.contains("beyond type entryCount")) System.out.println(line);
        }
        // A non-zero exit fails the build, with the whole command in the message.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before parents: a, a/b, a/b/c is deleted as a/b/c, a/b,
            // a, so each folder is empty when deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
