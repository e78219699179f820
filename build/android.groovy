// Unpacks every resolved AAR and runs aapt over the app's and the libraries' resources.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def rDir = new File(target, "generated-sources/r")
new File(target, "tmp").mkdirs()  // the tests' java.io.tmpdir

def unzip = { File zip, File into ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(into, e.name)
        if (e.isDirectory()) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == "aar" }.each { a ->
    def dir = new File(target, "aar/${a.groupId}/${a.artifactId}/${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def into = a.scope == "test" ? testClasses : classes
    def jars = [new File(dir, "classes.jar")] + (new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") } ?: [])
    jars.findAll { it.exists() }.each { unzip(it, into) }
    if (a.scope != "test") {
        def res = new File(dir, "res")
        if (res.isDirectory()) resDirs << res.path
        packages << new XmlSlurper().parse(new File(dir, "AndroidManifest.xml")).@package.text()
    }
}

def tmpR = new File(target, "r-tmp")
tmpR.mkdirs()
def cmd = [project.properties["aapt"], "package", "-f", "-m", "--auto-add-overlay",
           "-M", "${base}/src/main/AndroidManifest.xml",
           "-I", project.properties["framework.res"],
           "-S", "${base}/src/main/res"]
resDirs.each { cmd += ["-S", it] }
if (new File(base, "src/main/assets").isDirectory()) cmd += ["-A", "${base}/src/main/assets", "-0", "mp3"]
cmd += ["--extra-packages", packages.unique().join(":"), "-J", tmpR.path, "-F", "${target}/resources.ap_"]
def proc = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + output)

// Copy each R.java only when it changed, so that an unchanged build compiles nothing again.
tmpR.eachFileRecurse { f ->
    if (f.isFile()) {
        def dest = new File(rDir, f.path.substring(tmpR.path.length()))
        if (!dest.exists() || dest.text != f.text) { dest.parentFile.mkdirs(); dest.text = f.text }
    }
}
project.addCompileSourceRoot(rDir.path)

// The stand-ins for what can't be had here (stubs/, see README) compile with the app.
project.addCompileSourceRoot(new File(base, "stubs").path)
