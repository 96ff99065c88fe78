// Build helper (run by exec-maven-plugin as a JDK single-file program: java AndroidResources.java key=value ...).
// 1. copies each unpacked AAR's res/ into work/libres/<n>/, rewriting aapt2-only syntax for aapt1:
//    <id name=x/> -> <item type="id" name=x/>, <macro> inlined, duplicate <attr> in <declare-styleable> dropped,
//    <overlayable>/<staging-public-group> dropped;
// 2. builds work/android-ext.apk: a package "android" (id 0x01, aapt -x) declaring the public framework
//    resources of the run-time SDK (android.R$* in android-all) that API 29's framework-res.apk lacks,
//    with their real ids, so aapt1 can resolve e.g. android:lStar (passed as a 2nd -I, never packaged);
// 3. runs aapt package: app res first, then library res (auto-add-overlay); discards aapt's app R.java (the app
//    keeps its hand-written one) and writes, like AGP, one R.java per library package holding the symbols of that
//    AAR's R.txt with the final ids from aapt's R.txt (aapt1 --extra-packages would copy the whole table into each);
// 4. writes com/android/tools/test_config.properties for Robolectric;
// 5. with rjava=<the app's hand-written R.java>: copies the app's res/ and pins each of its resources that
//    R.java names to R.java's id (values/public.xml); the AARs' assets/ are packaged too.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;
import org.w3c.dom.*;

public class AndroidResources {
  static Map<String, String> opt = new HashMap<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    Path aarFiles = Paths.get(opt.get("aars"));        // dir of *.aar (dependency:copy-dependencies)
    Path work = Paths.get(opt.get("work"));            // scratch dir, e.g. target/android
    Path appRes = Paths.get(opt.get("res"));           // src/main/res
    Path manifest = Paths.get(opt.get("manifest"));    // src/main/AndroidManifest.xml
    Path gen = Paths.get(opt.get("gen"));              // generated R sources
    Path apk = Paths.get(opt.get("apk"));              // output resource apk (.ap_)
    Path testCfg = Paths.get(opt.get("testConfig"));   // dir to write com/android/tools/test_config.properties
    String aapt = opt.getOrDefault("aapt", "aapt");
    String framework = opt.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
    Path androidAll = Paths.get(opt.get("androidAll"));
    List<String> first = Arrays.asList(opt.getOrDefault("priority", "").split(","));

    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work); Files.createDirectories(gen);

    // unpack the AARs; their classes.jar (and libs/*.jar) go straight into a class output directory,
    // because Maven puts no AAR on a class path
    Path aars = work.resolve("aar");
    unpackAars(aarFiles, aars, Paths.get(opt.get("classes")));
    if (opt.containsKey("testAars")) unpackAars(Paths.get(opt.get("testAars")), work.resolve("test-aar"), Paths.get(opt.get("testClasses")));

    // library order: 'priority' prefixes first (in that order), then alphabetical
    List<Path> libs;
    try (Stream<Path> s = Files.list(aars)) { libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    List<Path> ordered = new ArrayList<>();
    for (String p : first) for (Path l : libs) if (!p.isEmpty() && l.getFileName().toString().startsWith(p) && !ordered.contains(l)) ordered.add(l);
    for (Path l : libs) if (!ordered.contains(l)) ordered.add(l);

    // pass 1: collect macros from all libraries
    Map<String, String> macros = new HashMap<>();
    for (Path l : ordered) for (Path f : valuesFiles(l.resolve("res"))) {
      Document d = parse(f);
      for (Element e : children(d.getDocumentElement())) if (e.getTagName().equals("macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
    }
    for (int i = 0; i < 10; i++) for (Map.Entry<String, String> m : macros.entrySet()) m.setValue(inlineMacros(m.getValue(), macros));

    // pass 2: copy + rewrite
    List<String> resDirs = new ArrayList<>();
    Set<String> androidRefs = new TreeSet<>();
    Path base = appRes.toAbsolutePath();
    if (opt.containsKey("rjava")) base = pinAppIds(appRes, Paths.get(opt.get("rjava")), work.resolve("appres"));
    collectAndroidRefs(base, androidRefs);
    for (Path l : ordered) {
      Path res = l.resolve("res");
      if (!Files.isDirectory(res)) continue;
      boolean hasRes;
      try (Stream<Path> s = Files.walk(res)) { hasRes = s.anyMatch(Files::isRegularFile); }
      if (!hasRes) continue;
      Path out = work.resolve("libres").resolve(l.getFileName().toString());
      try (Stream<Path> s = Files.walk(res)) {
        for (Path f : (Iterable<Path>) s::iterator) {
          Path t = out.resolve(res.relativize(f).toString());
          if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
          String dir = f.getParent().getFileName().toString();
          if (dir.startsWith("values") && f.toString().endsWith(".xml")) rewriteValues(f, t, macros);
          else if (f.toString().endsWith(".xml")) {
            String x = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            // aapt1 resolves @id/x in document order; aapt2 allows a reference before the @+id/x that defines it
            x = x.replace("\"@id/", "\"@+id/");
            Files.write(t, inlineMacros(x, macros).getBytes(StandardCharsets.UTF_8));
          } else Files.copy(f, t);
        }
      }
      collectAndroidRefs(out, androidRefs);
      resDirs.add(out.toString());
    }

    // framework extension apk
    Path ext = buildFrameworkExtension(work, androidAll, framework, aapt, androidRefs);

    // aapt package
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "--non-constant-id", "-M", manifest.toString()));
    // the extension goes first: aapt1's ResTable sizes a bag lookup by the first package's type entry count
    if (ext != null) { cmd.add("-I"); cmd.add(ext.toString()); }
    cmd.add("-I"); cmd.add(framework);
    cmd.add("-S"); cmd.add(base.toString());
    for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
    // -J only because aapt1 wants it: the app keeps its hand-written R.java (ids pinned by res/values/public.xml)
    Path assets = work.resolve("assets");
    for (Path l : ordered) if (Files.isDirectory(l.resolve("assets"))) copyTree(l.resolve("assets"), assets);
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    cmd.addAll(List.of("-J", work.resolve("unused-app-r").toString(), "-F", apk.toString(), "--output-text-symbols", work.toString()));
    Files.createDirectories(work.resolve("unused-app-r"));
    run(cmd);
    String appPkg = parse(manifest).getDocumentElement().getAttribute("package");

    // library R classes, like AGP: each library package gets the symbols of its own R.txt, with the final ids
    Map<String, String> finalSymbols = readSymbols(work.resolve("R.txt"));
    Map<String, Set<String>> perPackage = new TreeMap<>();
    for (Path l : ordered) {
      Path rtxt = l.resolve("R.txt");
      if (!Files.isRegularFile(rtxt) || Files.size(rtxt) == 0) continue;
      String pkg = parse(l.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
      if (pkg.equals(appPkg)) continue;
      perPackage.computeIfAbsent(pkg, k -> new TreeSet<>()).addAll(readSymbols(rtxt).keySet());
    }
    for (Map.Entry<String, Set<String>> e : perPackage.entrySet()) writeR(gen, e.getKey(), e.getValue(), finalSymbols);

    Path cfg = testCfg.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties p = new Properties();
    p.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    p.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    p.setProperty("android_custom_package", appPkg);
    try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, null); }
  }

  // copies res into dest and writes dest/values/public.xml: every R.java entry whose resource exists keeps its id
  static Path pinAppIds(Path res, Path rjava, Path dest) throws Exception {
    copyTree(res, dest);
    Set<String> have = new HashSet<>();
    Matcher named = Pattern.compile("<(string|color|style|item type=\"id\"|drawable)\\s+name=\"([^\"]+)\"").matcher("");
    Matcher ids = Pattern.compile("@\\+id/([A-Za-z0-9_]+)").matcher("");
    try (Stream<Path> s = Files.walk(dest)) {
      for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0], name = f.getFileName().toString();
        if (!type.equals("values")) have.add(type + "/" + name.substring(0, name.indexOf('.')));
        if (!name.endsWith(".xml")) continue;
        String x = Files.readString(f);
        named.reset(x);
        while (named.find()) have.add(named.group(1).replace("item type=\"id\"", "id").split("-")[0] + "/" + named.group(2).replace('.', '_'));
        ids.reset(x);
        while (ids.find()) have.add("id/" + ids.group(1));
      }
    }
    StringBuilder pub = new StringBuilder("<resources>\n"), idItems = new StringBuilder("<resources>\n");
    String type = null;
    Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = (0x[0-9a-fA-F]+);");
    for (String line : Files.readAllLines(rjava)) {
      Matcher c = cls.matcher(line), fm = field.matcher(line);
      if (c.find() && !c.group(1).equals("R")) type = c.group(1);
      else if (fm.find() && type != null && have.contains(type + "/" + fm.group(1)))
        pub.append("  <public type=\"").append(type).append("\" name=\"").append(type.equals("style") ? fm.group(1).replace('_', '.') : fm.group(1))
           .append("\" id=\"").append(fm.group(2)).append("\"/>\n");
      // aapt1 reads values before layouts: a pinned id must be declared there, not only by @+id
      if (fm.find(0) && "id".equals(type) && have.contains("id/" + fm.group(1))) idItems.append("  <item type=\"id\" name=\"").append(fm.group(1)).append("\"/>\n");
    }
    Files.createDirectories(dest.resolve("values"));
    Files.writeString(dest.resolve("values/public.xml"), pub + "</resources>\n");
    Files.writeString(dest.resolve("values/pinned_ids.xml"), idItems + "</resources>\n");
    return dest.toAbsolutePath();
  }

  static void copyTree(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(f).toString());
        if (Files.isDirectory(f)) Files.createDirectories(t); else Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // R.txt line: "int[] styleable Name { 0x.., 0x.. }" or "int type name 0x7f..."; key "type name" -> declaration
  static Map<String, String> readSymbols(Path rtxt) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String line : Files.readAllLines(rtxt)) {
      String[] f = line.trim().split(" ", 4);
      if (f.length < 4) continue;
      String decl = f[0].equals("int[]")
          ? "public static int[] " + f[2] + " = " + f[3].replaceAll("\\s+", " ") + ";"
          : "public static int " + f[2] + " = " + f[3] + ";";
      m.put(f[1] + " " + f[2], decl);
    }
    return m;
  }

  static void writeR(Path gen, String pkg, Set<String> keys, Map<String, String> finalSymbols) throws IOException {
    Map<String, List<String>> byType = new TreeMap<>();
    for (String k : keys) {
      String decl = finalSymbols.get(k);
      if (decl == null) continue; // not in the final table (e.g. an aapt2-only construct that was rewritten)
      byType.computeIfAbsent(k.substring(0, k.indexOf(' ')), t -> new ArrayList<>()).add(decl);
    }
    StringBuilder sb = new StringBuilder("/* generated from the library's R.txt and the app's resource table */\npackage ")
        .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, List<String>> t : byType.entrySet()) {
      sb.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey()).append("() {}\n");
      for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
      sb.append("  }\n");
    }
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.append("}\n").toString());
  }

  static void unpackAars(Path aarFiles, Path into, Path classes) throws IOException {
    if (!Files.isDirectory(aarFiles)) return;
    Files.createDirectories(classes);
    List<Path> files;
    try (Stream<Path> s = Files.list(aarFiles)) { files = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    for (Path aar : files) {
      String n = aar.getFileName().toString();
      Path dir = into.resolve(n.substring(0, n.length() - 4));
      unzip(Files.newInputStream(aar), dir, name -> true, true);
      try (Stream<Path> s = Files.walk(dir)) {
        for (Path jar : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".jar"))::iterator)
          unzip(Files.newInputStream(jar), classes, name -> !name.equals("META-INF/MANIFEST.MF"), false);
      }
    }
  }

  static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> want, boolean overwrite) throws IOException {
    try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new BufferedInputStream(in))) {
      for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path t = dest.resolve(e.getName()).normalize();
        if (!t.startsWith(dest.normalize())) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(t); continue; }
        if (!want.test(e.getName()) || (!overwrite && Files.exists(t))) continue;
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static String inlineMacros(String s, Map<String, String> macros) {
    if (!s.contains("@macro/")) return s;
    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
    m.appendTail(sb);
    return sb.toString();
  }

  static void rewriteValues(Path in, Path out, Map<String, String> macros) throws Exception {
    Document d = parse(in);
    Element root = d.getDocumentElement();
    for (Element e : children(root)) {
      switch (e.getTagName()) {
        case "macro": case "overlayable": case "staging-public-group": case "staging-public-group-final":
          root.removeChild(e); break;
        case "id":
          Element item = d.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", e.getAttribute("name"));
          root.replaceChild(item, e); break;
        case "dimen":
          // aapt1 accepts a fraction in a dimen only through <item format="fraction">
          if (e.getTextContent().trim().endsWith("%")) {
            Element fr = d.createElement("item");
            fr.setAttribute("type", "dimen");
            fr.setAttribute("format", "fraction");
            fr.setAttribute("name", e.getAttribute("name"));
            fr.setTextContent(e.getTextContent().trim());
            root.replaceChild(fr, e);
          }
          break;
        case "declare-styleable":
          Set<String> seen = new HashSet<>();
          for (Element a : children(e)) {
            if (!seen.add(a.getAttribute("name"))) { e.removeChild(a); continue; }
            // aapt1 refuses a format on a framework attribute that the framework already defines
            if (a.getAttribute("name").startsWith("android:")) {
              a.removeAttribute("format");
              while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
            }
          }
          break;
        default:
      }
    }
    // inline macro references in text
    NodeList all = d.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      for (Node c = all.item(i).getFirstChild(); c != null; c = c.getNextSibling())
        if (c.getNodeType() == Node.TEXT_NODE) c.setNodeValue(inlineMacros(c.getNodeValue(), macros));
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    t.transform(new DOMSource(d), new StreamResult(out.toFile()));
  }

  static final Pattern ANDROID_REF = Pattern.compile("(?:@|\\?)(?:\\*)?android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)|\"android:([A-Za-z0-9_]+)\"|\\bandroid:([A-Za-z0-9_]+)=");

  static void collectAndroidRefs(Path dir, Set<String> refs) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path f : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml"))::iterator) {
        Matcher m = ANDROID_REF.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
        while (m.find()) {
          if (m.group(2) != null) refs.add((m.group(1) == null ? "attr" : m.group(1)) + "/" + m.group(2));
          else refs.add("attr/" + (m.group(3) != null ? m.group(3) : m.group(4)));
        }
      }
    }
  }

  // Declares, under package "android", every referenced public framework resource that the run-time SDK
  // (android-all) has but framework-res.apk (API 29) lacks, pinned to the run-time SDK's id.
  static Path buildFrameworkExtension(Path work, Path androidAll, String framework, String aapt, Set<String> refs) throws Exception {
    Set<String> known = new HashSet<>();
    Process pr = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    Matcher sm = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[A-Za-z0-9_.]+):").matcher("");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) if (sm.reset(line).find()) known.add(sm.group(1));
    }
    pr.waitFor();
    StringBuilder defs = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
    int n = 0;
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      for (String ref : refs) {
        String type = ref.substring(0, ref.indexOf('/')), name = ref.substring(ref.indexOf('/') + 1);
        if (known.contains(ref)) continue;
        Integer id = null;
        try {
          id = (Integer) cl.loadClass("android.R$" + type).getField(name.replace('.', '_')).get(null);
        } catch (ReflectiveOperationException e) { /* not a public framework resource */ }
        if (id == null) continue;
        String def;
        switch (type) {
          case "attr": def = "<attr name=\"" + name + "\"/>"; break;
          case "color": def = "<color name=\"" + name + "\">#00000000</color>"; break;
          case "dimen": def = "<dimen name=\"" + name + "\">0dp</dimen>"; break;
          case "style": def = "<style name=\"" + name + "\"/>"; break;
          case "string": def = "<string name=\"" + name + "\"></string>"; break;
          case "integer": def = "<integer name=\"" + name + "\">0</integer>"; break;
          case "bool": def = "<bool name=\"" + name + "\">false</bool>"; break;
          case "id": def = "<item type=\"id\" name=\"" + name + "\"/>"; break;
          case "drawable": def = "<drawable name=\"" + name + "\">#00000000</drawable>"; break;
          default: System.err.println("framework extension: cannot declare " + ref); continue;
        }
        defs.append("  ").append(def).append('\n');
        pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        n++;
      }
    }
    if (n == 0) return null;
    Path dir = work.resolve("android-ext");
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("res/values/values.xml"), defs + "</resources>\n");
    Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
    Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    Path apk = work.resolve("android-ext.apk");
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    System.out.println("framework extension: " + n + " resources from " + androidAll.getFileName());
    return apk;
  }

  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    int rc = p.waitFor();
    if (rc != 0) throw new RuntimeException("failed (" + rc + "): " + String.join(" ", cmd));
  }

  static List<Path> valuesFiles(Path res) throws IOException {
    if (!Files.isDirectory(res)) return List.of();
    try (Stream<Path> s = Files.walk(res)) {
      return s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")).collect(Collectors.toList());
    }
  }

  static Document parse(Path f) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(false);
    return dbf.newDocumentBuilder().parse(f.toFile());
  }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
    return l;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
  }
}
