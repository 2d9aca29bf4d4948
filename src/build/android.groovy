// Android build steps that Maven has no plugin for (run by maven-scripting-plugin in `initialize`):
// 1. unzip the AARs that maven-dependency-plugin copied to target/aars, patch their resources for
//    aapt1, and put each classes.jar (and libs/*.jar) on the class path as a system dependency;
// 2. pin R.java's ids (public.xml) for every resource that src/main/res defines;
// 3. link the resources with aapt into target/resources.ap_ and the library R classes;
// 4. check that the generated R carries R.java's values;
// 5. make the key store of the replacement server (stubs/server) for its 12 host names.
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.w3c.dom.Element

def base = project.basedir
def target = new File(project.build.directory)
def aarDir = new File(target, "aars")
def unpacked = new File(target, "aar")

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> os << z.getInputStream(e) }
        }
    }
}

def patchRes = { File res ->
    res.eachFileRecurse { f ->
        if (!f.name.endsWith(".xml")) return
        def text = f.getText("UTF-8")
        def patched
        if (f.parentFile.name.startsWith("values")) {
            patched = text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                          .replaceAll(/<attr\b[^>]*name="android:[^>]*>/) { tag -> tag.replaceAll(/\s+format="[^"]*"/, "") }
        } else {
            patched = text.replace('"@id/', '"@+id/')
        }
        if (patched != text) f.setText(patched, "UTF-8")
    }
}

// 1. AARs, in the numbered order (dependents before their dependencies)
def resDirs = []
def packages = new LinkedHashSet()
aarDir.listFiles().findAll { it.name.endsWith(".aar") }.sort { it.name }.each { aar ->
    def name = aar.name.replaceAll(/\.aar$/, "")
    def dir = new File(unpacked, name)
    if (!dir.exists() || dir.lastModified() < aar.lastModified()) {
        dir.deleteDir()
        unzip(aar, dir)
        def res = new File(dir, "res")
        if (res.exists()) patchRes(res)
    }
    def jars = [new File(dir, "classes.jar")]
    def libs = new File(dir, "libs")
    if (libs.exists()) jars.addAll(libs.listFiles().findAll { it.name.endsWith(".jar") })
    jars.findAll { it.exists() }.eachWithIndex { jar, i ->
        def handler = new DefaultArtifactHandler("jar")
        handler.addedToClasspath = true
        def a = new DefaultArtifact("local.aar", name + (i == 0 ? "" : "-lib" + i), "1",
                name.startsWith("test-") ? "test" : "compile", "jar", null, handler)
        a.file = jar
        project.@resolvedArtifacts.add(a)
    }
    def res = new File(dir, "res")
    def rtxt = new File(dir, "R.txt")
    def hasRes = res.exists() && res.listFiles().length > 0
    if (hasRes) resDirs << res
    if (hasRes || (rtxt.exists() && rtxt.length() > 0)) {
        def manifest = new File(dir, "AndroidManifest.xml").getText("UTF-8")
        packages << (manifest =~ /package="([^"]+)"/)[0][1]
    }
}

project.@artifacts = null   // getArtifacts() is rebuilt from the resolved set

// 2. public.xml and ids.xml for the resources that res/ defines, with the values in R.java
def mainRes = new File(base, "src/main/res")
def rJava = new File(base, "src/main/java/com/app/xs/R.java")
def parseR = { File f ->
    def map = [:]
    def type = null
    f.eachLine { line ->
        def c = line =~ /public static final class (\w+)/
        if (c.find()) { type = c.group(1); return }
        def m = line =~ /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);/
        if (m.find() && type) map["${type}/${m.group(1)}"] = m.group(2).toLowerCase()
    }
    map
}
def wanted = parseR(rJava)
def defined = [:]   // "type/rname" -> xml name
mainRes.eachDir { typeDir ->
    def type = typeDir.name.split("-")[0]
    typeDir.eachFile { f ->
        if (type == "values") {
            def nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).documentElement.childNodes
            (0..<nodes.length).collect { nodes.item(it) }.findAll { it instanceof Element }.each { node ->
                def n = node.getAttribute("name")
                if (!n) return
                def t = node.tagName
                if (t == "item") t = node.getAttribute("type")
                if (t == "string-array" || t == "integer-array") t = "array"
                if (t == "declare-styleable") return
                defined["${t}/${n.replace('.', '_')}"] = n
            }
        } else {
            def n = f.name.replaceAll(/\..*$/, "")
            defined["${type}/${n}"] = n
            if (f.name.endsWith(".xml")) {
                (f.getText("UTF-8") =~ /"@\+id\/(\w+)"/).each { defined["id/${it[1]}"] = it[1] }
            }
        }
    }
}
def genRes = new File(target, "generated-res/values")
genRes.mkdirs()
def pins = wanted.keySet().findAll { defined.containsKey(it) }.sort()
// aapt1 insists that attr is the package's first type (0x7f01), where R.java has anim. The anim
// resources are pinned to the free type 0x7f02 here and the two types are swapped after linking.
def linkId = { k -> k.startsWith("anim/") ? wanted[k].replace("0x7f01", "0x7f02") : wanted[k] }
new File(genRes, "public.xml").setText("<resources>\n" + pins.collect { k ->
    def (t, n) = k.split("/")
    "  <public type=\"${t}\" name=\"${defined[k]}\" id=\"${linkId(k)}\"/>"
}.join("\n") + "\n</resources>\n", "UTF-8")
new File(genRes, "ids.xml").setText("<resources>\n" + pins.findAll { it.startsWith("id/") }.collect {
    "  <item type=\"id\" name=\"${it.substring(3)}\"/>"
}.join("\n") + "\n</resources>\n", "UTF-8")

// 3. aapt
def manifestFile = new File(base, "src/main/AndroidManifest.xml")
def targetSdk = (manifestFile.getText("UTF-8") =~ /targetSdkVersion="(\d+)"/)[0][1]
def gen = new File(target, "generated-sources/aapt")
gen.deleteDir(); gen.mkdirs()
def cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "--no-version-vectors",
           "--min-sdk-version", "21", "--target-sdk-version", targetSdk,
           "-M", manifestFile.path, "-I", project.properties["framework.res"],
           "-S", mainRes.path, "-S", genRes.parentFile.path]
resDirs.each { cmd += ["-S", it.path] }
cmd += ["--extra-packages", packages.join(":"), "-J", gen.path, "-F", new File(target, "resources.ap_").path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// 3b. swap the package's types 0x01 (attr) and 0x02 (anim): type names, type chunk ids and every
// 0x7f01xxxx / 0x7f02xxxx reference in the table's entries and in the compiled XML files.
def swapWord = { int w ->
    int hi = w & 0xffff0000
    hi == 0x7f010000 ? (w & 0xffff) | 0x7f020000 : hi == 0x7f020000 ? (w & 0xffff) | 0x7f010000 : w
}
def swapWords = { java.nio.ByteBuffer b, int from, int to ->
    for (int i = from; i + 4 <= to; i += 4) b.putInt(i, swapWord(b.getInt(i)))
}
def swapArsc = { byte[] data ->
    def b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    int pos = b.getShort(2) & 0xffff
    while (pos < data.length) {
        int type = b.getShort(pos) & 0xffff, hsize = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4)
        if (type == 0x0200 && b.getInt(pos + 8) == 0x7f) {
            int typeStrings = pos + b.getInt(pos + 268)
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff)
            int first = b.getInt(offsets)
            b.putInt(offsets, b.getInt(offsets + 4))
            b.putInt(offsets + 4, first)
            int c = pos + hsize
            while (c < pos + size) {
                int ct = b.getShort(c) & 0xffff, ch = b.getShort(c + 2) & 0xffff, cs = b.getInt(c + 4)
                if (ct == 0x0201 || ct == 0x0202) {
                    int id = data[c + 8]
                    if (id == 1 || id == 2) data[c + 8] = (byte) (3 - id)
                    if (ct == 0x0201) swapWords(b, c + ch, c + cs)
                }
                c += cs
            }
        }
        pos += size
    }
}
def swapXml = { byte[] data ->
    def b = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    if ((b.getShort(0) & 0xffff) != 0x0003) return
    int pos = b.getShort(2) & 0xffff
    while (pos < data.length) {
        int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4)
        if (type != 0x0001) swapWords(b, pos + 8, pos + size)
        pos += size
    }
}
def ap = new File(target, "resources.ap_")
def swapped = new File(target, "resources.ap_.tmp")
new ZipFile(ap).withCloseable { z ->
    new java.util.zip.ZipOutputStream(new FileOutputStream(swapped)).withCloseable { out ->
        z.entries().each { e ->
            byte[] data = z.getInputStream(e).bytes
            if (e.name == "resources.arsc") swapArsc(data)
            else if (e.name.endsWith(".xml")) swapXml(data)
            def ne = new java.util.zip.ZipEntry(e.name)
            ne.method = e.method
            if (e.method == java.util.zip.ZipEntry.STORED) {
                def crc = new java.util.zip.CRC32(); crc.update(data)
                ne.size = data.length; ne.compressedSize = data.length; ne.crc = crc.value
            }
            out.putNextEntry(ne); out.write(data); out.closeEntry()
        }
    }
}
ap.delete(); swapped.renameTo(ap)
gen.eachFileRecurse { f ->
    if (f.name.endsWith(".java")) {
        f.setText(f.getText("UTF-8").replaceAll(/0x7f0([12])([0-9a-fA-F]{4})/) { all, t, rest -> "0x7f0" + (t == "1" ? "2" : "1") + rest }, "UTF-8")
    }
}

// 4. the hand-kept R.java is the app's R; the generated one must agree with it
def genR = new File(gen, "com/app/xs/R.java")
def generated = parseR(genR)
def wrong = pins.findAll { generated[it] != wanted[it] }.collect { "${it}: R.java ${wanted[it]}, aapt ${generated[it]}" }
genR.renameTo(new File(target, "aapt-R.java"))
if (wrong) throw new RuntimeException("resource ids differ from R.java:\n" + wrong.join("\n"))
log.info("aapt: ${pins.size()} resources pinned to R.java's ids, ${resDirs.size()} library res folders")
project.addCompileSourceRoot(gen.path)

// 5. key store of the replacement server, one certificate for all host names in stubs/hosts
def keystore = new File(project.properties["stub.keystore"])
if (!keystore.exists()) {
    def names = new File(base, "stubs/hosts").readLines().findAll { it.trim() && !it.startsWith("#") }
            .collect { it.trim().split(/\s+/)[1] }
    def pw = project.properties["stub.keystore.password"]
    def kt = ["keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
              "-dname", "CN=attendance.example", "-ext", "SAN=" + names.collect { "dns:" + it }.join(","),
              "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", pw, "-keypass", pw].execute()
    def kerr = new StringBuffer()
    kt.consumeProcessOutput(kerr, kerr)
    if (kt.waitFor() != 0) throw new RuntimeException("keytool failed:\n" + kerr)
}
