import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Resource step of the Maven-only Android build (run by antrun with `java AarRes.java ...`).
 *
 * 1. extracts res/ of every AAR in AAR_DIR into WORK/aar-res/NAME/res, fixing what aapt v1 rejects
 *    (`<id name=.../>` -> `<item type="id" .../>`, `android:lStar` attrs of API 31);
 * 2. links app res + all AAR res with aapt v1 into WORK/resources.ap_ and WORK/R.txt
 *    (one package, 0x7f, like a non-namespaced AGP build);
 * 3. writes, for each AAR, an R.java in the AAR's
 *    package holding the symbols of that AAR's own R.txt, with the ids from the merged R.txt;
 *    compiles them with javac into CLASSES_DIR;
 *
 * args: AAR_DIR WORK APP_MANIFEST APP_RES FRAMEWORK_RES_APK CLASSES_DIR
 *
 * Second mode, for tests: `--test-config PROPS WORK APP_MANIFEST [AAR...]` copies the app manifest into
 * WORK/test/AndroidManifest.xml with the <application> children of the given AARs' manifests added
 * (e.g. ui-test-manifest's ComponentActivity, needed by createComposeRule()), links it with the same
 * res inputs into WORK/test/resources-test.ap_ (checking the ids are unchanged), and writes Robolectric's
 * com/android/tools/test_config.properties (binary resources mode) pointing at both.
 */
public class AarRes {
  static final Pattern ID_TAG = Pattern.compile("<id(\\s[^>]*?)/>");
  static final Pattern ID_TAG_PAIR = Pattern.compile("<id(\\s[^>]*?)>\\s*</id>");
  static final Pattern LSTAR_ATTR_DECL = Pattern.compile("(?m)^.*<attr name=\"android:lStar\"\\s*/>.*\\R");
  static final Pattern LSTAR_ATTR_USE = Pattern.compile("\\s+android:lStar=\"[^\"]*\"");
  static final Pattern PACKAGE = Pattern.compile("<manifest[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL);

  public static void main(String[] a) throws Exception {
    if (a[0].equals("--test-config")) { testConfig(a); return; }
    Path aarDir = Path.of(a[0]), work = Path.of(a[1]), manifest = Path.of(a[2]), appRes = Path.of(a[3]),
        framework = Path.of(a[4]), classes = Path.of(a[5]);
    long t0 = System.currentTimeMillis();
    deleteTree(work);
    Files.createDirectories(work);

    // 1. extract + fix AAR resources; collect each library's own symbols
    List<Path> resDirs = new ArrayList<>();
    Map<String, Set<String>> libSymbols = new TreeMap<>();
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path out = work.resolve("aar-res").resolve(name);
      String pkg = null;
      List<String> rtxt = List.of();
      boolean hasRes = false;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String n = e.getName();
          if (n.equals("AndroidManifest.xml")) {
            Matcher m = PACKAGE.matcher(read(z, e));
            if (m.find()) pkg = m.group(1);
          } else if (n.equals("R.txt")) {
            rtxt = read(z, e).lines().filter(l -> !l.isBlank()).collect(Collectors.toList());
          } else if (n.startsWith("res/") && !e.isDirectory()) {
            Path dst = out.resolve(n);
            Files.createDirectories(dst.getParent());
            if (n.endsWith(".xml")) {
              String x = read(z, e);
              String fixed = fix(x, n.startsWith("res/values"));
              Files.writeString(dst, fixed, StandardCharsets.UTF_8);
            } else {
              try (InputStream in = z.getInputStream(e)) { Files.copy(in, dst); }
            }
            hasRes = true;
          }
        }
      }
      if (hasRes) resDirs.add(out.resolve("res"));
      if (pkg != null && !rtxt.isEmpty()) {
        Set<String> set = libSymbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>());
        for (String l : rtxt) set.add(key(l));
      }
    }

    // 2. aapt v1
    Path apk = work.resolve("resources.ap_");
    List<String> common = new ArrayList<>(List.of("-I", framework.toString(), "-S", appRes.toString()));
    for (Path r : resDirs) { common.add("-S"); common.add(r.toString()); }
    Files.write(work.resolve("aapt-inputs.txt"), common);  // reused by --test-config
    aapt(manifest, common, work, apk);

    // 3. R classes
    String appPkg = packageOf(Files.readString(manifest));
    Map<String, String> merged = new LinkedHashMap<>();
    for (String l : Files.readAllLines(work.resolve("R.txt"))) if (!l.isBlank()) merged.put(key(l), l);
    Path src = work.resolve("r-src");
    List<Path> javaFiles = new ArrayList<>();
    // the app's own R.java is committed with fixed ids (res/values/public.xml keeps them)
    int missing = 0;
    for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) {
      if (e.getKey().equals(appPkg)) continue;
      List<String> lines = new ArrayList<>();
      for (String k : e.getValue()) {
        String l = merged.get(k);
        if (l != null) lines.add(l); else missing++;
      }
      javaFiles.add(writeR(src, e.getKey(), lines));
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    Files.createDirectories(classes);
    List<String> jargs = new ArrayList<>(List.of("-d", classes.toString(), "--release", "8", "-nowarn", "-encoding", "UTF-8"));
    for (Path f : javaFiles) jargs.add(f.toString());
    int rc = javac.run(null, null, null, jargs.toArray(new String[0]));
    if (rc != 0) throw new IllegalStateException("javac failed on R classes");

    System.out.printf("AarRes: %d AARs, %d res dirs, %d symbols, %d R classes (%d lib symbols not linked), %d ms%n",
        aars.size(), resDirs.size(), merged.size(), javaFiles.size(), missing, System.currentTimeMillis() - t0);
  }

  static void testConfig(String[] a) throws Exception {
    Path props = Path.of(a[1]), work = Path.of(a[2]), manifest = Path.of(a[3]);
    String xml = Files.readString(manifest);
    StringBuilder extra = new StringBuilder();
    Pattern app = Pattern.compile("<application[^>]*?(/>|>(.*?)</application>)", Pattern.DOTALL);
    for (int i = 4; i < a.length; i++) {
      try (ZipFile z = new ZipFile(a[i])) {
        Matcher m = app.matcher(read(z, z.getEntry("AndroidManifest.xml")));
        if (m.find() && m.group(2) != null) extra.append("\n        <!-- from ").append(Path.of(a[i]).getFileName())
            .append(" -->").append(m.group(2));
      }
    }
    int end = xml.lastIndexOf("</application>");
    Path testDir = work.resolve("test");
    Files.createDirectories(testDir);
    Path merged = testDir.resolve("AndroidManifest.xml");
    Files.writeString(merged, xml.substring(0, end) + extra + "\n    " + xml.substring(end));
    // Robolectric (binary mode) reads activities from the manifest compiled into the resource APK,
    // so link a test APK with the test manifest; same res inputs in the same order => same ids
    Path apk = testDir.resolve("resources-test.ap_");
    aapt(merged, Files.readAllLines(work.resolve("aapt-inputs.txt")), testDir, apk);
    if (!Files.readString(testDir.resolve("R.txt")).equals(Files.readString(work.resolve("R.txt"))))
      throw new IllegalStateException("test APK ids differ from the main R classes");
    Properties p = new Properties();
    p.setProperty("android_merged_manifest", merged.toAbsolutePath().toString());
    p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    p.setProperty("android_custom_package", packageOf(xml));
    Files.createDirectories(props.getParent());
    try (Writer w = Files.newBufferedWriter(props)) { p.store(w, "written by tools/AarRes.java"); }
  }

  /** aapt package -f --auto-add-overlay -M MANIFEST -I framework -S app/res -S aar1/res ... -J gen --output-text-symbols OUTDIR -F APK */
  static void aapt(Path manifest, List<String> inputs, Path outDir, Path apk) throws Exception {
    Path gen = outDir.resolve("gen");
    Files.createDirectories(gen);
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "-M", manifest.toString()));
    cmd.addAll(inputs);
    cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", outDir.toString(), "-F", apk.toString()));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      System.err.println(out);
      throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }
  }

  static String fix(String xml, boolean values) {
    if (values) {
      xml = ID_TAG.matcher(xml).replaceAll("<item type=\"id\"$1/>");
      xml = ID_TAG_PAIR.matcher(xml).replaceAll("<item type=\"id\"$1/>");
      xml = LSTAR_ATTR_DECL.matcher(xml).replaceAll("");
    }
    return LSTAR_ATTR_USE.matcher(xml).replaceAll("");
  }

  /** "int[] styleable Foo { ... }" / "int id bar 0x7f..." -> "styleable[] Foo" / "id bar" */
  static String key(String line) {
    String[] t = line.trim().split("\\s+");
    return t[1] + (t[0].equals("int[]") ? "[] " : " ") + t[2];
  }

  static Path writeR(Path src, String pkg, Collection<String> lines) throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (String l : lines) {
      String[] t = l.trim().split("\\s+", 4);
      StringBuilder sb = byType.computeIfAbsent(t[1], k -> new StringBuilder());
      if (t[0].equals("int[]")) {
        sb.append("    public static final int[] ").append(t[2]).append(" = ").append(t[3]).append(";\n");
      } else {
        sb.append("    public static final int ").append(t[2]).append(" = ").append(t[3]).append(";\n");
      }
    }
    StringBuilder j = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
      j.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey())
          .append("() {}\n").append(e.getValue()).append("  }\n");
    }
    j.append("}\n");
    Path f = src.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, j, StandardCharsets.UTF_8);
    return f;
  }

  static String packageOf(String manifestXml) {
    Matcher m = PACKAGE.matcher(manifestXml);
    if (!m.find()) throw new IllegalStateException("no package in manifest");
    return m.group(1);
  }

  static String read(ZipFile z, ZipEntry e) throws IOException {
    try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  static void deleteTree(Path d) throws IOException {
    if (!Files.exists(d)) return;
    try (Stream<Path> s = Files.walk(d)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}
