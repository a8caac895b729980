import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Android resource step of the Maven build (no Android SDK, no Gradle). Run by exec-maven-plugin
 * after maven-dependency-plugin copied every aar dependency to target/aar/SCOPE/NAME.aar:
 *
 * 1. the classes.jar inside each aar is extracted into target/classes (test-scope aars:
 *    target/test-classes),
 *    so kotlinc, javac and surefire see the androidx classes without any classpath plumbing.
 * 2. res/values/public.xml is generated from the committed R.java, so that aapt gives every app
 *    resource exactly the id that R.java holds.
 * 3. Debian's aapt (v1) packages app + library resources into target/app-resources.ap_ and writes
 *    the R classes of the libraries (androidx.core.R, androidx.compose.ui.R ...), which are compiled
 *    into target/classes. The app's own R.java from aapt is only compared with the committed one.
 * 4. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
 *    resource apk and the manifest are (the same file Android's Gradle plugin writes).
 *
 * Args: AndroidManifest.xml  res-dir  committed-R.java  build-dir  [test AndroidManifest.xml]
 * The optional test manifest's <application> children (e.g. androidx.activity.ComponentActivity for
 * createComposeRule()) are added to the manifest that the resource apk and Robolectric use; there is
 * no manifest merger, so components that libraries declare (androidx.startup providers...) must be
 * written into src/main/AndroidManifest.xml by hand when the app relies on them.
 * System properties: -Daapt=/usr/bin/aapt -Dframework=/usr/share/android-framework-res/framework-res.apk
 */
public class AndroidResources {
  static final String AAPT = System.getProperty("aapt", "aapt");
  static final String FRAMEWORK =
      System.getProperty("framework", "/usr/share/android-framework-res/framework-res.apk");

  /**
   * Framework attributes newer than Debian's framework-res.apk (API 29) that library resources
   * name. Ids are public, frozen Android API values (android.R.attr.X in any newer android.jar).
   */
  static final Map<String, String> NEWER_FRAMEWORK_ATTRS = Map.of("lStar", "0x01010647");

  public static void main(String[] args) throws Exception {
    Path mainManifest = Path.of(args[0]).toAbsolutePath();
    Path res = Path.of(args[1]).toAbsolutePath();
    Path committedR = Path.of(args[2]);
    Path target = Path.of(args[3]).toAbsolutePath();
    Path work = target.resolve("aapt");
    Path classes = target.resolve("classes");
    Path testClasses = target.resolve("test-classes");
    String appPackage = attribute(Files.readString(mainManifest), "package");
    // R keeps the package of the committed R.java; the manifest's package is the application id
    Matcher rPkg = Pattern.compile("package\\s+([\\w.]+);").matcher(Files.readString(committedR));
    // Without a package declaration in R.java the manifest's package is used.
    String rPackage = rPkg.find() ? rPkg.group(1) : appPackage;
    Path manifest = mainManifest;
    // The test manifest is optional; a path that does not exist is ignored.
    if (args.length > 4 && Files.exists(Path.of(args[4]))) {
      String main = Files.readString(mainManifest);
      // (?s) lets the greedy group span lines up to the test manifest's last </application>.
      Matcher app = Pattern.compile("(?s)<application[^>]*>(.*)</application>").matcher(Files.readString(Path.of(args[4])));
      int end = main.lastIndexOf("</application>");
      if (!app.find() || end < 0) throw new IllegalStateException("no <application> to merge in " + args[4]);
      manifest = work.resolve("AndroidManifest.xml");
      // The test entries go just before the main manifest's last </application>, so they become
      // children of the same element.
      write(manifest, main.substring(0, end) + app.group(1) + main.substring(end));
    }

    long t0 = System.nanoTime();
    // 1. library classes, resource dirs and R packages
    List<String> libRes = new ArrayList<>();
    TreeSet<String> libPackages = new TreeSet<>();
    for (Path scope : children(target.resolve("aar"))) {
      for (Path aar : children(scope)) {
        // The directory takes the aar's name without ".aar" and is cleared first so nothing from a
        // previous run is mixed in.
        Path lib = work.resolve("libs").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
        deleteTree(lib);
        // Only the scope directory named "test" goes to test-classes; every other scope lands in
        // target/classes.
        unpackAar(aar, lib, scope.getFileName().toString().equals("test") ? testClasses : classes);
        Path libResDir = lib.resolve("res");
        if (Files.isDirectory(libResDir) && hasFiles(libResDir)) {
          aapt2ToAapt1(libResDir);
          libRes.add(libResDir.toString());
        }
        Path rTxt = lib.resolve("R.txt");
        // An empty or absent R.txt means the library has no resources, so no R class is requested
        // for its package.
        if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
          libPackages.add(attribute(Files.readString(lib.resolve("AndroidManifest.xml")), "package"));
        }
      }
    }
    // --custom-package already writes R for rPackage; a library sharing that package gets no
    // second entry in --extra-packages.
    libPackages.remove(rPackage);

    long t1 = System.nanoTime();
    // 2. public.xml from the committed R.java
    Map<String, String> fixedIds = readCommittedR(committedR); // "type/name" -> 0x7f......
    // Dropped names get no public.xml line and are left out of the id check below as well.
    fixedIds.keySet().retainAll(declaredResources(res)); // R.java names that no code reads need no resource
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    fixedIds.forEach((k, id) -> {
      String[] tn = k.split("/");
      pub.append("  <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
          .append("\" id=\"").append(id).append("\"/>\n");
    });
    write(work.resolve("public-res/values/public.xml"), pub.append("</resources>\n").toString());

    // 3a. tiny "android" package with the framework attrs that framework-res.apk (API 29) lacks
    StringBuilder extra = new StringBuilder("<resources>\n");
    NEWER_FRAMEWORK_ATTRS.forEach((name, id) -> extra.append("  <attr name=\"").append(name)
        .append("\"/>\n  <public type=\"attr\" name=\"").append(name).append("\" id=\"").append(id).append("\"/>\n"));
    write(work.resolve("framework-extra/res/values/attrs.xml"), extra.append("</resources>\n").toString());
    // The package is named "android" so these attrs resolve as android:NAME next to the framework
    // ones.
    write(work.resolve("framework-extra/AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path extraApk = work.resolve("framework-extra.apk");
    run(List.of(AAPT, "package", "-f", "-x", "-M", work.resolve("framework-extra/AndroidManifest.xml").toString(),
        "-S", work.resolve("framework-extra/res").toString(), "-F", extraApk.toString()));

    // 3b. the app's resource apk + R classes
    Path rSrc = work.resolve("r");
    deleteTree(rSrc);
    Files.createDirectories(rSrc);
    Path apk = target.resolve("app-resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(AAPT, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-S", res.toString(), "-S", work.resolve("public-res").toString()));
    for (String d : libRes) { cmd.add("-S"); cmd.add(d); }
    Path assets = res.resolveSibling("assets");
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // Both the framework apk and the extra one are includes, so attrs from either resolve while
    // the app and library resources are linked.
    cmd.addAll(List.of("-I", FRAMEWORK, "-I", extraApk.toString(), "-F", apk.toString(),
        "-J", rSrc.toString(), "--output-text-symbols", work.toString(), "--custom-package", rPackage));
    // aapt writes one R class per package in this colon-separated list.
    if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
    run(cmd);

    // the committed R.java stays the app's R; check that aapt agrees with every id in it
    Path appR = rSrc.resolve(rPackage.replace('.', '/')).resolve("R.java");
    Map<String, String> aaptIds = readAaptSymbols(work.resolve("R.txt"));
    List<String> wrong = fixedIds.entrySet().stream()
        .filter(e -> !e.getValue().equalsIgnoreCase(aaptIds.getOrDefault(e.getKey(), "missing")))
        .map(e -> e.getKey() + " R.java=" + e.getValue() + " aapt=" + aaptIds.get(e.getKey()))
        .collect(Collectors.toList());
    if (!wrong.isEmpty()) throw new IllegalStateException("resource ids differ from R.java: " + wrong);
    // Only the library R classes may reach javac below; the app's R stays the committed R.java, so
    // aapt's copy is dropped once the ids agree.
    Files.delete(appR);

    long t2 = System.nanoTime();
    List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn", "-g:none",
        "-proc:none", "-implicit:none", "--release", "17"));
    try (Stream<Path> s = Files.walk(rSrc)) {
      s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac of library R classes failed");
    }

    // 4. Robolectric's build-system contract
    write(testClasses.resolve("com/android/tools/test_config.properties"),
        "android_resource_apk=" + apk + "\n"
            + "android_merged_manifest=" + manifest + "\n"
            + "android_custom_package=" + rPackage + "\n");
    System.out.printf("[android] %s: app + %d library res dirs, R classes for %d library packages"
        + " (unpack %.1fs, aapt %.1fs, javac %.1fs)%n", apk.getFileName(), libRes.size(), libPackages.size(),
        (t1 - t0) / 1e9, (t2 - t1) / 1e9, (System.nanoTime() - t2) / 1e9);
  }

  /** aar res written by AGP 8 uses forms aapt v1 does not know. */
  static void aapt2ToAapt1(Path libRes) throws IOException {
    try (Stream<Path> s = Files.walk(libRes)) {
      // Only xml files lying directly in a values* directory are touched.
      for (Path p : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String x = Files.readString(p);
        // For example <id name="a"/> becomes <item type="id" name="a"/>; files are only rewritten
        // when something changed.
        String y = x.replaceAll("<id name=", "<item type=\"id\" name=");
        if (!x.equals(y)) Files.writeString(p, y);
      }
    }
  }

  static Map<String, String> readCommittedR(Path rJava) throws IOException {
    Map<String, String> ids = new LinkedHashMap<>();
    Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    Pattern field = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)");
    String type = null;
    for (String line : Files.readAllLines(rJava)) {
      Matcher c = cls.matcher(line);
      // The outer class R is skipped, so fields take the name of the nested class they sit in,
      // e.g. "string/hello".
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      Matcher f = field.matcher(line);
      // Styleable fields are arrays and attribute indices, not resource ids of their own, so they
      // are neither pinned nor checked.
      if (f.find() && type != null && !type.equals("styleable")) ids.put(type + "/" + f.group(1), f.group(2));
    }
    return ids;
  }

  /** "type/name" of every resource under res/: values entries and files. */
  static java.util.Set<String> declaredResources(Path res) throws IOException {
    java.util.Set<String> names = new java.util.HashSet<>();
    Pattern entry = Pattern.compile("<(string|color|item|dimen|bool|integer|array|string-array|plurals)\\b[^>]*?name=\"([^\"]+)\"([^>]*)>");
    try (Stream<Path> s = Files.walk(res)) {
      for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        // Qualifiers are cut from the directory, e.g. "drawable-hdpi" becomes "drawable" and
        // "values-night" becomes "values".
        String dir = p.getParent().getFileName().toString().replaceAll("-.*", "");
        if (!dir.equals("values")) {
          // Everything after the first dot goes, so "ic_launcher.webp" and "frame.9.png" give
          // "ic_launcher" and "frame".
          names.add(dir + "/" + p.getFileName().toString().replaceAll("\\..*", ""));
          continue;
        }
        Matcher m = entry.matcher(Files.readString(p));
        while (m.find()) {
          // An <item> takes its type attribute from the rest of the tag, e.g. <item type="id"
          // name="x"/> gives "id/x"; a <string-array> is recorded as "array".
          Matcher t = Pattern.compile("type=\"(\\w+)\"").matcher(m.group(3) + m.group(0));
          String type = m.group(1).equals("item") && t.find() ? t.group(1)
              : m.group(1).equals("string-array") ? "array" : m.group(1);
          names.add(type + "/" + m.group(2));
        }
      }
    }
    return names;
  }

  static Map<String, String> readAaptSymbols(Path rTxt) throws IOException {
    Map<String, String> ids = new LinkedHashMap<>();
    for (String line : Files.readAllLines(rTxt)) { // "int string hello 0x7f090003"
      String[] p = line.split(" ");
      if (p.length == 4 && p[0].equals("int") && !p[1].equals("styleable")) ids.put(p[1] + "/" + p[2], p[3]);
    }
    return ids;
  }

  /** res/, AndroidManifest.xml, R.txt to libDir; the classes of the nested classes.jar to classesDir. */
  static void unpackAar(Path aar, Path libDir, Path classesDir) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        String n = e.getName();
        if (e.isDirectory()) continue;
        if (n.equals("classes.jar")) {
          // Nothing is copied back out of the nested jar stream; each entry is written to disk the
          // moment it is reached, so no temporary file holds the inner jar.
          unzipClasses(new ZipInputStream(in), classesDir); // must not close: it would close the aar stream
        } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
          copy(in, libDir, n);
        }
      }
    }
  }

  static void unzipClasses(ZipInputStream in, Path dest) throws IOException {
    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
          || n.startsWith("META-INF/versions/")) continue;
      copy(in, dest, n);
    }
  }

  static void copy(InputStream in, Path dir, String name) throws IOException {
    Path out = dir.resolve(name).normalize();
    // An entry whose normalized path leaves dir, e.g. "../x", is refused.
    if (!out.startsWith(dir)) throw new IOException("bad zip entry " + name);
    Files.createDirectories(out.getParent());
    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
  }

  static void run(List<String> cmd) throws IOException, InterruptedException {
    // Checked before every aapt run, since each command passes the framework apk.
    if (!Files.isRegularFile(Path.of(FRAMEWORK))) {
      throw new IllegalStateException(FRAMEWORK + " missing: apt-get install aapt android-framework-res");
    }
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + AAPT + ": apt-get install aapt android-framework-res", e);
    }
    String out;
    // All output is read before waitFor, so a full pipe cannot stall the child.
    try (InputStream in = p.getInputStream()) { out = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    int rc = p.waitFor();
    // aapt warns for each lookup that reaches the framework-extra attrs: expected, so hidden
    String shown = out.lines().filter(l -> !(l.contains("ResourceType W") && (l.contains("0x0101")
        || l.contains("entry count inconsistent")))).collect(Collectors.joining("\n"));
    if (!shown.isBlank()) System.out.println(shown);
    // A nonzero exit fails the build after the output has been printed.
    if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd));
  }

  static String attribute(String xml, String name) {
    // The first match in the text wins; \b keeps it from matching inside a longer attribute name.
    Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]+)\"").matcher(xml);
    if (!m.find()) throw new IllegalStateException("no " + name + "= in manifest");
    return m.group(1);
  }

  static List<Path> children(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    // Sorted, so libraries are unpacked and passed to aapt in the same order on every run.
    try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
  }

  static boolean hasFiles(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void write(Path p, String text) throws IOException {
    Files.createDirectories(p.getParent());
    Files.writeString(p, text);
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      // Deepest paths first, so each directory is already empty when it is deleted.
      for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
