// Android build steps for plain Maven, run by gmavenplus in generate-sources:
// adds the source roots, unpacks the AAR dependencies and points them at their classes.jar,
// merges the manifest, compiles the resources with Debian's aapt, writes the libraries' R classes
// and Robolectric's test_config.properties.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def pkg = project.properties['android.package']
def framework = project.properties['android.framework']

// 1. Source roots: the generated R classes and the stand-ins.
def generated = new File(target, 'generated-sources/r')
generated.deleteDir()
generated.mkdirs()
project.addCompileSourceRoot(generated.path)
project.addCompileSourceRoot(new File(base, 'stubs/billing').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/server').path)
project.addTestCompileSourceRoot(new File(base, 'example/java').path)

// 2. AARs: unpack, use classes.jar on the classpath.
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
def libs = []
project.artifacts.each { a ->
    if (a.file == null || !a.file.name.endsWith('.aar')) return
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.isDirectory()) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {
        new java.util.jar.JarOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def manifest = new File(dir, 'AndroidManifest.xml').text
    libs << [dir: dir, pkg: (manifest =~ /package="([^"]+)"/)[0][1], manifest: manifest,
             test: a.scope == 'test']
}

// 3. AAR res in a form that aapt 1 reads.
def resDirs = []
libs.each { lib ->
    def res = new File(lib.dir, 'res')
    if (!res.exists()) return
    def out = new File(target, "aar-res/${lib.dir.name}")
    if (!out.exists()) {
        res.eachDir { folder ->
            def v = (folder.name =~ /-v(\d+)$/)
            if (v.find() && (v.group(1) as int) > 29) return
            folder.eachFile { f ->
                def text = f.name.endsWith('.xml') ? f.getText('UTF-8') : null
                def dest = new File(out, "${folder.name}/${f.name}")
                dest.parentFile.mkdirs()
                if (text == null) { dest.bytes = f.bytes; return }
                if (folder.name.startsWith('values')) {
                    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                    text = text.replaceAll(/(<attr name="android:[^"]+")\s+format="[^"]*"/, '$1')
                    text = text.replaceAll(/<attr format="[^"]*" (name="android:[^"]+")/, '<attr $1')
                    text = text.replaceAll(/<dimen name="([^"]+)">([-0-9.]+%)<\/dimen>/,
                            '<item name="$1" type="dimen" format="fraction">$2</item>')
                } else {
                    text = text.replace('"@id/', '"@+id/')
                }
                dest.setText(text, 'UTF-8')
            }
        }
    }
    if (out.exists()) resDirs << out
}

// 4. Manifest: the library's with the AARs' application parts and, for Robolectric, the example
// app's activity.
def merged = new File(target, 'android/AndroidManifest.xml')
merged.parentFile.mkdirs()
def providers = [:]
def others = []
libs.each { lib ->
    def app = (lib.manifest =~ /(?s)<application[^>]*>(.*?)<\/application>/)
    if (!app.find()) return
    def body = app.group(1)
    (body =~ /(?s)<provider\s+([^>]*?)(\/>|>(.*?)<\/provider>)/).each { m ->
        def name = (m[1] =~ /android:name="([^"]+)"/)[0][1]
        def p = providers.get(name, [attrs: m[1], children: []])
        if (m[3]) p.children << m[3]
    }
    others << body.replaceAll(/(?s)<provider\s+([^>]*?)(\/>|>(.*?)<\/provider>)/, '')
}
def parts = providers.collect { n, p -> "<provider ${p.attrs}>${p.children.join('\n')}</provider>" } + others
def example = new File(base, 'example/AndroidManifest.xml')
def exampleApp = example.exists() ?
        (example.text =~ /(?s)<application([^>]*)>(.*?)<\/application>/) : null
if (exampleApp?.find()) {
    parts << exampleApp.group(2)
}
def text = new File(base, 'src/main/AndroidManifest.xml').text
text = text.replaceFirst(/(?s)<application([^>]*?)(\/>|>)/, { all, attrs, end ->
    "<application${attrs}>" + parts.join('\n') + (end == '/>' ? '</application>' : '')
})
text = text.replaceFirst(/(<manifest[^>]*>)/, '$1<uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/>')
text = text.replace('${applicationId}', pkg)
        .replaceAll(/\s+tools:[a-zA-Z]+="[^"]*"/, '')
        .replaceAll(/\s+xmlns:tools="[^"]*"/, '')
merged.text = text

// 5. aapt: resources.ap_, R.java for the library and the text symbols.
def apk = new File(target, 'android/resources.ap_')
def symbols = new File(target, 'android/symbols')
symbols.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged.path, '-I', framework,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', generated.path, '-F', apk.path, '--output-text-symbols', symbols.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(new StringBuffer(), err)
if (proc.waitFor() != 0) {
    throw new IllegalStateException("aapt failed:\n${err}")
}

// 6. One R class per AAR package, its names from the AAR's R.txt, its values from aapt's.
def values = [:]
new File(symbols, 'R.txt').eachLine { line ->
    def m = (line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/)
    if (m.find()) values["${m.group(2)} ${m.group(3)}"] = [m.group(1), m.group(4)]
}
def byPkg = [:]
libs.each { lib ->
    def rtxt = new File(lib.dir, 'R.txt')
    if (lib.pkg == pkg || !rtxt.exists()) return
    def names = byPkg.get(lib.pkg, [] as LinkedHashSet)
    rtxt.eachLine { line ->
        def m = (line =~ /^(int(?:\[\])?) (\w+) (\w+) /)
        if (m.find()) names << "${m.group(2)} ${m.group(3)}"
    }
}
byPkg.each { p, names ->
    def types = [:]
    names.each { key ->
        def v = values[key]
        if (v == null) return
        def (type, name) = key.split(' ')
        def decl = v[0] == 'int[]' ? "public static final int[] ${name} = ${v[1]};" :
                "public static final int ${name} = ${v[1]};"
        types.get(type, []) << decl
    }
    def out = new File(generated, p.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.withWriter('UTF-8') { w ->
        w << "package ${p};\n\npublic final class R {\n"
        types.each { t, decls ->
            w << "  public static final class ${t} {\n"
            decls.each { w << '    ' << it << '\n' }
            w << '  }\n'
        }
        w << '}\n'
    }
}

// 7. Robolectric reads the merged manifest and the resource APK from here.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=${pkg}\n"
