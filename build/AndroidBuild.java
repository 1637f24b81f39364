// The part of Android's Gradle build that Maven lacks, run by the pom (exec, generate-sources) as
// `java build/AndroidBuild.java <project dir> <framework-res.apk>`:
// 1. unpacks each AAR in target/aars: classes.jar into target/classes, res/ into target/aar-res
//    (rewritten for aapt v1), its package name for the library R classes;
// 2. stages src/main/res (navigation graphs as xml), runs Debian's aapt v1 to write R.java and
//    target/resources.ap_;
// 3. writes an R for each library package (and com.ixrotix.base) whose classes extend the app's;
// 4. generates the view-binding classes from the layouts;
// 5. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String APP_PACKAGE = "com.ixrotix.hanja";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path appRes = target.resolve("app-res");
        Path rDir = target.resolve("generated-sources/r");
        Path bindingDir = target.resolve("generated-sources/viewbinding");
        for (Path p : List.of(aarRes, appRes, rDir, bindingDir)) deleteTree(p);
        Files.createDirectories(classes);

        // 1. AARs
        Set<String> libraryPackages = new TreeSet<>(Set.of("com.ixrotix.base"));
        List<Path> resDirs = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replace(".aar", "");
            Path res = aarRes.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        Path out = res.getParent().resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) bytes = rewriteForAapt(new String(bytes, StandardCharsets.UTF_8), n).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, bytes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) libraryPackages.add(m.group(1));
                    }
                }
            }
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        libraryPackages.remove(APP_PACKAGE);

        // 2. app resources and aapt
        Path srcRes = base.resolve("src/main/res");
        try (Stream<Path> s = Files.walk(srcRes)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String rel = srcRes.relativize(p).toString().replace('\\', '/');
                // aapt v1 knows no navigation resource type: graphs are xml resources
                rel = rel.replaceFirst("^navigation", "xml");
                Path out = appRes.resolve(rel);
                Files.createDirectories(out.getParent());
                if (rel.endsWith(".xml")) {
                    Files.writeString(out, rewriteForAapt(Files.readString(p), rel).replace("@navigation/", "@xml/"));
                } else {
                    Files.copy(p, out);
                }
            }
        }
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", appRes.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // 3. R classes: the app's nested classes are opened so each library R can extend them
        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        List<String> types = new ArrayList<>();
        Matcher tm = Pattern.compile("public static class (\\w+)").matcher(r);
        while (tm.find()) types.add(tm.group(1));
        for (String pkg : libraryPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String t : types) sb.append("    public static class ").append(t).append(" extends ").append(APP_PACKAGE).append(".R.").append(t).append(" {}\n");
            Path out = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n").toString());
        }

        // 4. view binding
        Path layouts = srcRes.resolve("layout");
        Path bindingPkg = bindingDir.resolve(APP_PACKAGE.replace('.', '/') + "/databinding");
        Files.createDirectories(bindingPkg);
        try (Stream<Path> s = Files.list(layouts)) {
            for (Path layout : s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList())) {
                String layoutName = layout.getFileName().toString().replace(".xml", "");
                String className = camel(layoutName, true) + "Binding";
                Files.writeString(bindingPkg.resolve(className + ".java"), binding(layout, layoutName, className));
            }
        }

        // 5. Robolectric's test config
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Rewrites what aapt v1 does not accept in resources written for aapt2. */
    static String rewriteForAapt(String xml, String path) {
        if (path.contains("/values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
            xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            return xml;
        }
        // forward references to ids declared later in the same file
        return xml.replace("\"@id/", "\"@+id/");
    }

    static String binding(Path layout, String layoutName, String className) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
        Map<String, String> fields = new LinkedHashMap<>();
        collectIds(root, fields);
        String rootType = viewType(root.getTagName());
        StringBuilder sb = new StringBuilder();
        sb.append("// Generated by build/AndroidBuild.java from res/layout/").append(layoutName).append(".xml\n");
        sb.append("package ").append(APP_PACKAGE).append(".databinding;\n\n");
        sb.append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n");
        sb.append("import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\nimport androidx.viewbinding.ViewBinding;\n\n");
        sb.append("public final class ").append(className).append(" implements ViewBinding {\n");
        sb.append("    @NonNull\n    private final ").append(rootType).append(" rootView;\n");
        fields.forEach((id, type) -> sb.append("    @NonNull\n    public final ").append(type).append(' ').append(camel(id, false)).append(";\n"));
        sb.append("\n    private ").append(className).append("(@NonNull ").append(rootType).append(" rootView");
        fields.forEach((id, type) -> sb.append(", @NonNull ").append(type).append(' ').append(camel(id, false)));
        sb.append(") {\n        this.rootView = rootView;\n");
        fields.forEach((id, type) -> sb.append("        this.").append(camel(id, false)).append(" = ").append(camel(id, false)).append(";\n"));
        sb.append("    }\n\n    @Override\n    @NonNull\n    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n");
        sb.append("    @NonNull\n    public static ").append(className).append(" inflate(@NonNull LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n\n");
        sb.append("    @NonNull\n    public static ").append(className).append(" inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n");
        sb.append("        View root = inflater.inflate(").append(APP_PACKAGE).append(".R.layout.").append(layoutName).append(", parent, false);\n");
        sb.append("        if (attachToParent) {\n            parent.addView(root);\n        }\n        return bind(root);\n    }\n\n");
        sb.append("    @NonNull\n    public static ").append(className).append(" bind(@NonNull View rootView) {\n");
        sb.append("        return new ").append(className).append("((").append(rootType).append(") rootView");
        fields.forEach((id, type) -> sb.append(",\n                (").append(type).append(") rootView.findViewById(").append(APP_PACKAGE).append(".R.id.").append(id).append(")"));
        sb.append(");\n    }\n}\n");
        return sb.toString();
    }

    static void collectIds(Element e, Map<String, String> fields) {
        String id = e.getAttributeNS(ANDROID_NS, "id");
        Matcher m = Pattern.compile("@\\+?id/(\\w+)").matcher(id);
        if (m.matches()) fields.putIfAbsent(m.group(1), viewType(e.getTagName()));
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) collectIds((Element) children.item(i), fields);
        }
    }

    static String viewType(String tag) {
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "fragment": return "android.view.View";
            case "View": case "ViewGroup": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    static String camel(String name, boolean upperFirst) {
        StringBuilder sb = new StringBuilder();
        boolean upper = upperFirst;
        for (char c : name.toCharArray()) {
            if (c == '_') { upper = true; continue; }
            sb.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return sb.toString();
    }

    static void unzipJar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
