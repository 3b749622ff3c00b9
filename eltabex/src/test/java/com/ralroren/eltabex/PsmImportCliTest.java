/*
 * Runs the PSM import tool end to end. Each test writes a model file into a temporary directory
 * and starts the tool in a fresh JVM with the test's own class path. It then checks the exit code,
 * standard output, standard error and the files the tool wrote. write puts down the header the
 * tool reads (an int version, a UTF revision string, then the model), so a test can pick the
 * version the tool must accept, upgrade or refuse. json and objectsOf read the resulting document,
 * whose objects map is keyed by id. The sidecar checks read the binary outputs little-endian, at
 * the offsets the document gives.
 */
package com.ralroren.eltabex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eltabex.domain.Serialized;
import eltabex.domain.Surface;
import eltabex.domain.geom.BoxObstruction;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.io.EltaBexObjectInputStream;
import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.LineStrip;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.elem.ElementArray;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.node.GeomNodeGroup;
import melvotra.geometry.objs.node.GeomNodeLeaf;
import melvotra.geometry.objs.node.Transform;
import melvotra.image.EmbeddedImage;
import melvotra.units.UnitPoint3D;

// PsmImportCli run as its own process, as its users run it, on models written here
class PsmImportCliTest {
    /**
     * JUnit gives each test its own fresh directory, so one test's model files, outputs and
     * err.txt never meet another's.
     */
    @TempDir
    Path d_dir;

    /**
     * These surface instances are shared by box() and fullModel(), so a model's surface list holds
     * the very objects its geometry points at. Surface has no equals of its own, so PyroMod's
     * contains check matches only these same instances. Java serialization keeps that sharing
     * because everything is written in one stream.
     */
    private final Surface d_wallSurface = new Surface("Concrete", Color.GRAY);
    private final Surface d_topSurface = new Surface("Roof", Color.RED);
    /**
     * Alpha 51 of 255 is the 0.2 opacity that writesGeometrySidecars expects on the shape's faces.
     */
    private final Surface d_glass = new Surface("Glass", new Color(0, 0, 255, 51));

    /**
     * One run of the tool: its exit code, all it wrote to standard output, and its standard error
     * read back from a file.
     */
    private record Run(int exit, String out, String err) {
    }

    /**
     * Starts the tool's main class with the java launcher of the running JVM and the test's own
     * class path, so the child sees the same compiled classes. The given arguments are appended
     * unchanged.
     */
    private Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PsmImportCli.class.getName()));
        command.addAll(List.of(args));
        // Standard error goes to err.txt, not a pipe, so the child can't stall on an unread error
        // stream while the test drains standard output. The file is overwritten on each run, so it
        // holds only that run's errors.
        Process p = new ProcessBuilder(command).redirectError(d_dir.resolve("err.txt").toFile()).start();
        // Standard output is read to its end before waitFor, so a chatty child, such as one run
        // with --progress, can't block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = p.waitFor();
        return new Run(exit, out, Files.readString(d_dir.resolve("err.txt")));
    }

    /**
     * Writes a model file in the layout the tool reads, all in one ObjectOutputStream: the int
     * version, then a revision string, then the model object. Passing a version other than
     * CURR_VERSION is how the version test makes files the tool must refuse or upgrade.
     */
    private Path write(String name, int version, Serialized model) throws IOException {
        Path file = d_dir.resolve(name);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.toFile()))) {
            out.writeInt(version);
            // This revision string comes back as source.revision in the document.
            out.writeUTF("r42");
            out.writeObject(model);
        }
        return file;
    }

    /**
     * A wall 2 m by 0.1 m by 3 m high. Its two surfaces are distinct, so getSurfaces lists both,
     * and only the top quad gets d_topSurface.
     */
    private BoxObstruction box() {
        return new BoxObstruction("Wall", new UnitPoint3D(0, 0, 0, SI.METER), new UnitPoint3D(2, 0.1, 3, SI.METER),
                d_wallSurface, d_topSurface);
    }

    private Serialized boxModel() {
        return new Serialized("Box model", List.of(d_wallSurface, d_topSurface), List.of(box()));
    }

    /**
     * A blank 5 by 2 PNG. Tests call this again to compare bytes, which relies on ImageIO writing
     * the same image to the same bytes each time.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return bytes.toByteArray();
    }

    /** A box, and generic geometry moved 10 along x: a strip, a square with a hole and a two-triangle mesh */
    private Serialized fullModel() throws IOException {
        // The outer ring runs counter-clockwise seen from +z and the hole ring clockwise. With 8
        // ring points and 1 hole, triangulation gives 8 + 2·1 − 2 = 8 triangles, the count
        // writesGeometrySidecars expects.
        Point3d[] square = {new Point3d(0, 0, 0), new Point3d(4, 0, 0), new Point3d(4, 4, 0), new Point3d(0, 4, 0)};
        Point3d[] hole = {new Point3d(1, 1, 0), new Point3d(1, 3, 0), new Point3d(3, 3, 0), new Point3d(3, 1, 0)};
        Vector3d up = new Vector3d(0, 0, 1);
        Point2d uv = new Point2d(0.25, 0.75);
        Elements elements = new Elements();
        // Six normals and six UVs, one per index of the two-triangle mesh rather than one per each
        // of its 4 vertices; every normal points up +z.
        elements.set(Elements.NORMAL, new ElementArray<>(List.of(up, up, up, up, up, up)));
        // UV sets are keyed by name. This one set is called base, and the v of its first UV, 0.75,
        // is read back from byte 4 of the UV file.
        elements.set(Elements.UV, Map.of("base", new ElementArray<>(List.of(uv, uv, uv, uv, uv, uv))));
        // A pure translation by 10 along x. It is the one non-identity transform the stats count,
        // and it moves the strip's first point from x 0 to x 10.
        Matrix4d moved = new Matrix4d();
        moved.setIdentity();
        moved.setTranslation(new Vector3d(10, 0, 0));
        GenericGeomSrc shape = new GenericGeomSrc("Shape", new GeomNodeGroup(new Transform(moved),
                new GeomNodeLeaf(new LineStrip(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0))),
                new GeomNodeLeaf(new GeneralPoly(new Point3d[][] {square, hole})),
                new GeomNodeLeaf(new Mesh(new Point3d[] {new Point3d(0, 0, 5), new Point3d(1, 0, 5), new Point3d(1, 1, 5), new Point3d(0, 1, 5)},
                        new int[] {0, 1, 2, 0, 2, 3}), elements)), d_glass);
        // The members mix a box, generic geometry and an image, so List.<Serializable>of fixes the
        // common element type the Serialized constructor accepts.
        return new Serialized("Full model", List.of(d_wallSurface, d_topSurface, d_glass),
                List.<Serializable>of(box(), shape, new EmbeddedImage("logo.png", png())));
    }

    /**
     * Parses the whole file as one JSON object, so it suits the single-document output but not
     * NDJSON.
     */
    private static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Collects every entry of the objects map whose className matches exactly, in the document's
     * order. Tests take get(0) where the model has only one such object.
     */
    private static List<JsonObject> objectsOf(JsonObject doc, String className) {
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : doc.getAsJsonObject("objects").entrySet()) {
            if (e.getValue().getAsJsonObject().get("className").getAsString().equals(className)) {
                found.add(e.getValue().getAsJsonObject());
            }
        }
        return found;
    }

    /**
     * Lower-case hex SHA-256, the form the tool writes into source.sha256.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    @Test
    void convertsAModelToOnePsmIrDocument() throws Exception {
        Path psm = write("house.psm", EltaBexObjectInputStream.CURR_VERSION, boxModel());
        Path out = d_dir.resolve("house.json");
        // --file-name sets the name recorded in the document, so House.psm appears there although
        // the file on disk is house.psm.
        Run r = run("--input", psm.toString(), "--output", out.toString(), "--file-name", "House.psm");
        assertEquals(0, r.exit(), r.err());
        JsonObject doc = json(out);
        JsonObject source = doc.getAsJsonObject("source");
        assertEquals("House.psm", source.get("fileName").getAsString());
        // byteLength and sha256 describe the input file's exact bytes, header included.
        assertEquals(Files.size(psm), source.get("byteLength").getAsLong());
        assertEquals(sha256(Files.readAllBytes(psm)), source.get("sha256").getAsString());
        assertEquals(EltaBexObjectInputStream.CURR_VERSION, source.get("psmVersion").getAsInt());
        assertEquals(EltaBexObjectInputStream.TECI_VERSION, source.get("teciVersion").getAsInt());
        assertEquals("r42", source.get("revision").getAsString());
        // rootRef is an id into the objects map. A model that PyroMod accepts gives a root of
        // class eltabex.PyroMod.
        JsonObject root = doc.getAsJsonObject("objects").getAsJsonObject(doc.get("rootRef").getAsString());
        assertEquals("eltabex.PyroMod", root.get("className").getAsString());
        assertEquals("Box model", root.get("name").getAsString());
        JsonObject wall = objectsOf(doc, "eltabex.domain.geom.BoxObstruction").get(0);
        assertEquals("obstruction", wall.get("kind").getAsString());
        assertEquals("Wall", wall.get("name").getAsString());
        // The root's children array holds ids, here only the wall's.
        assertEquals(List.of(wall.get("id").getAsString()),
                root.getAsJsonArray("children").asList().stream().map(JsonElement::getAsString).collect(Collectors.toList()));
        // Box corners appear under their field names, so d_max.z is the 3 m height.
        assertEquals(3.0, wall.getAsJsonObject("properties").getAsJsonObject("d_max").get("z").getAsDouble());
        assertEquals(0, doc.getAsJsonArray("warnings").size());
        // Four objects: the root, the wall and its two surfaces, the last two counted in
        // kindCounts as surface.
        assertEquals(4, doc.getAsJsonObject("stats").get("objectCount").getAsInt());
        assertEquals(2, doc.getAsJsonObject("diagnostics").getAsJsonObject("kindCounts").get("surface").getAsInt());
    }

    @Test
    void aHashMismatchFailsBeforeAnyOutputFileIsMade() throws Exception {
        Path psm = write("m.psm", EltaBexObjectInputStream.CURR_VERSION, boxModel());
        Path out = d_dir.resolve("m.json");
        String hash = sha256(Files.readAllBytes(psm));
        // Every occurrence of the first hex digit is swapped for a or b, whichever differs from
        // it, so the hash is always wrong but keeps its length. All five sidecar paths are also
        // requested, so the test can check that none appear.
        Run bad = run("--input", psm.toString(), "--output", out.toString(), "--sha256", hash.replace(hash.charAt(0), hash.charAt(0) == 'a' ? 'b' : 'a'),
                "--vertices-output", d_dir.resolve("v").toString(), "--indices-output", d_dir.resolve("i").toString(),
                "--normals-output", d_dir.resolve("n").toString(), "--uvs-output", d_dir.resolve("u").toString(),
                "--textures-output", d_dir.resolve("t").toString());
        assertNotEquals(0, bad.exit());
        assertTrue(bad.err().contains("SHA-256 mismatch"), bad.err());
        // Neither the document nor any sidecar may exist, so the hash check has to come before any
        // output is opened.
        for (String name : List.of("m.json", "v", "i", "n", "u", "t")) {
            assertFalse(Files.exists(d_dir.resolve(name)), name);
        }
        // The same hash in upper case is accepted, so the comparison ignores case.
        Run good = run("--input", psm.toString(), "--output", out.toString(), "--sha256", hash.toUpperCase());
        assertEquals(0, good.exit(), good.err());
        assertTrue(Files.exists(out));
    }

    @Test
    void ndjsonGivesAManifestLineThenALineAnObject() throws Exception {
        Path psm = write("m.psm", EltaBexObjectInputStream.CURR_VERSION, boxModel());
        Path out = d_dir.resolve("m.ndjson");
        assertEquals(0, run("--input", psm.toString(), "--output", out.toString(), "--ndjson").exit());
        List<String> lines = Files.readAllLines(out);
        JsonObject manifest = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        assertEquals("manifest", manifest.get("type").getAsString());
        assertFalse(manifest.has("objects"));
        // The manifest carries no objects map; each object gets its own line instead, so the
        // object lines number exactly stats.objectCount.
        assertEquals(manifest.getAsJsonObject("stats").get("objectCount").getAsInt(), lines.size() - 1);
        for (String line : lines.subList(1, lines.size())) {
            assertEquals("object", JsonParser.parseString(line).getAsJsonObject().get("type").getAsString());
        }
        // No file named after the output with .objects.tmp added may remain after a successful
        // run.
        assertFalse(Files.exists(Path.of(out + ".objects.tmp")));

        // the mesh's line is out before its leaf's normals and UVs are written: the manifest describes them
        Path full = d_dir.resolve("full.ndjson");
        assertEquals(0, run("--input", write("full.psm", EltaBexObjectInputStream.CURR_VERSION, fullModel()).toString(), "--output",
                full.toString(), "--ndjson", "--vertices-output", d_dir.resolve("v").toString(), "--indices-output",
                d_dir.resolve("i").toString(), "--normals-output", d_dir.resolve("n").toString(), "--uvs-output",
                d_dir.resolve("u").toString(), "--textures-output", d_dir.resolve("t").toString()).exit());
        lines = Files.readAllLines(full);
        // Finds the mesh's id from its object line, then looks that id up in the manifest's
        // meshGeometry map.
        String meshId = lines.stream().skip(1).map(l -> JsonParser.parseString(l).getAsJsonObject().getAsJsonObject("object"))
                .filter(o -> o.get("className").getAsString().equals("melvotra.geometry.objs.Mesh")).findFirst().get().get("id").getAsString();
        JsonObject mesh = JsonParser.parseString(lines.get(0)).getAsJsonObject().getAsJsonObject("artifactManifest")
                .getAsJsonObject("meshGeometry").getAsJsonObject(meshId);
        // The mesh is the only member with normals and UVs, so its byte lengths must equal the
        // whole size of the normals and UV files.
        assertEquals(Files.size(d_dir.resolve("n")), mesh.getAsJsonObject("normalRef").get("byteLength").getAsLong());
        assertEquals(Files.size(d_dir.resolve("u")), mesh.getAsJsonObject("uvSets").getAsJsonObject("base").get("byteLength").getAsLong());
    }

    @Test
    void progressLinesGoToStandardOutput() throws Exception {
        Path psm = write("m.psm", EltaBexObjectInputStream.CURR_VERSION, boxModel());
        Run r = run("--input", psm.toString(), "--output", d_dir.resolve("m.json").toString(), "--progress");
        // Every standard output line must parse as a JSON object with a stage, so --progress puts
        // nothing else on standard output.
        List<String> stages = r.out().lines().map(l -> JsonParser.parseString(l).getAsJsonObject().get("stage").getAsString())
                .collect(Collectors.toList());
        // Seven stages, one line each, in exactly this order for a run on boxModel.
        assertEquals(List.of("openingStream", "readingHeader", "readingModel", "constructingModel", "walkingObjects", "writingIr",
                "complete"), stages);
    }

    @Test
    void writesGeometrySidecars() throws Exception {
        Path psm = write("full.psm", EltaBexObjectInputStream.CURR_VERSION, fullModel());
        Path out = d_dir.resolve("full.json");
        Path v = d_dir.resolve("v.bin"), i = d_dir.resolve("i.bin"), n = d_dir.resolve("n.bin"), u = d_dir.resolve("u.bin"),
                t = d_dir.resolve("t.bin");
        Run r = run("--input", psm.toString(), "--output", out.toString(), "--vertices-output", v.toString(), "--indices-output",
                i.toString(), "--normals-output", n.toString(), "--uvs-output", u.toString(), "--textures-output", t.toString());
        assertEquals(0, r.exit(), r.err());
        JsonObject doc = json(out);
        assertEquals(0, doc.getAsJsonArray("warnings").size(), doc.getAsJsonArray("warnings").toString());
        // Vertex positions are read as doubles here; normals and UVs below are read as floats, all
        // at the byte offsets the refs give.
        ByteBuffer vertices = ByteBuffer.wrap(Files.readAllBytes(v)).order(ByteOrder.LITTLE_ENDIAN);

        // the mesh leaf: its vertices, indices, normals and UV set
        JsonObject mesh = objectsOf(doc, "melvotra.geometry.objs.Mesh").get(0).getAsJsonObject("properties").getAsJsonObject("geometryRef");
        // The mesh keeps its 4 shared vertices and 6 indices, the triangles 0-1-2 and 0-2-3.
        assertEquals(4, mesh.get("vertexCount").getAsInt());
        assertEquals(6, mesh.get("indexCount").getAsInt());
        assertEquals(6, mesh.getAsJsonObject("normalRef").get("count").getAsInt());
        ByteBuffer normals = ByteBuffer.wrap(Files.readAllBytes(n)).order(ByteOrder.LITTLE_ENDIAN);
        // Byte 8 past the first normal's offset is its third float, z, which is 1 for the up
        // vector.
        assertEquals(1.0f, normals.getFloat(mesh.getAsJsonObject("normalRef").get("offset").getAsInt() + 8));
        assertEquals(6, mesh.getAsJsonObject("uvSets").getAsJsonObject("base").get("count").getAsInt());
        // The UV file holds only the base set, so byte 4 is the v of its first UV.
        assertEquals(0.75f, ByteBuffer.wrap(Files.readAllBytes(u)).order(ByteOrder.LITTLE_ENDIAN).getFloat(4));

        // the box: 6 quads, 12 triangles, batched by surface: the top alone
        JsonArray boxRefs = objectsOf(doc, "eltabex.domain.geom.BoxObstruction").get(0).getAsJsonObject("properties").getAsJsonArray("geometryRefs");
        // Faces are batched by surface. The side surface is slot 0 with 5 quads, so 10 triangles
        // and 30 indices. The top is slot 1 with 1 quad, 2 triangles and 6 indices. Together that
        // is the 36 indices of the box's 12 triangles.
        assertEquals(2, boxRefs.size());
        assertEquals(0, boxRefs.get(0).getAsJsonObject().get("materialSlot").getAsInt());
        assertEquals(30, boxRefs.get(0).getAsJsonObject().get("indexCount").getAsInt());
        assertEquals(1, boxRefs.get(1).getAsJsonObject().get("materialSlot").getAsInt());
        assertEquals(6, boxRefs.get(1).getAsJsonObject().get("indexCount").getAsInt());
        // Color.RED as RGB components from 0 to 1.
        assertEquals(List.of(1.0, 0.0, 0.0), boxRefs.get(1).getAsJsonObject().getAsJsonObject("appearance").getAsJsonArray("color")
                .asList().stream().map(JsonElement::getAsDouble).collect(Collectors.toList()));

        // the generic geometry, moved: 2 line segments; 8 triangles of the square with a hole and 2 of the mesh
        JsonArray shapeRefs = objectsOf(doc, "eltabex.domain.geom.GenericGeomSrc").get(0).getAsJsonObject("properties").getAsJsonArray("geometryRefs");
        JsonObject lines = shapeRefs.get(0).getAsJsonObject();
        assertEquals("line-segments", lines.get("topology").getAsString());
        // The 3-point strip becomes 2 separate segments, each holding both its ends, so 4
        // vertices.
        assertEquals(4, lines.get("vertexCount").getAsInt());
        // The first vertex is the strip's origin after the group's translation: x 0 + 10.
        assertEquals(10.0, vertices.getDouble(lines.get("vertexOffset").getAsInt()));
        JsonObject faces = shapeRefs.get(1).getAsJsonObject();
        // Each triangle has its own three vertices here: (8 + 2) × 3 = 30.
        assertEquals(30, faces.get("vertexCount").getAsInt());
        assertEquals(0.2, faces.getAsJsonObject("appearance").get("opacity").getAsDouble(), 1e-6);
        JsonObject stats = doc.getAsJsonObject("stats");
        assertEquals(1, stats.get("nativePolygonHoleCount").getAsInt());
        assertEquals(1, stats.get("nativeNonIdentityTransformCount").getAsInt());
        // 12 box triangles, 8 of the holed square and 2 of the mesh make 22.
        assertEquals(22, stats.get("nativeTriangleCount").getAsInt());

        // the embedded image
        JsonObject image = objectsOf(doc, "melvotra.image.EmbeddedImage").get(0).getAsJsonObject("properties").getAsJsonObject("embeddedImageRef");
        // The texture sidecar holds the embedded PNG bytes exactly, not re-encoded.
        assertArrayEquals(png(), Files.readAllBytes(t));
        assertEquals(sha256(png()), image.get("sha256").getAsString());
        assertEquals("image/png", image.get("mimeType").getAsString());
        assertEquals(5, image.get("width").getAsInt());

        JsonArray artifacts = doc.getAsJsonObject("artifactManifest").getAsJsonArray("artifacts");
        List<Path> files = List.of(v, i, n, u, t);
        for (int a = 0; a < files.size(); a++) {
            // The artifacts array lists vertices, indices, normals, UVs and textures in that
            // order, each with its own file's size.
            assertEquals(Files.size(files.get(a)), artifacts.get(a).getAsJsonObject().get("byteLength").getAsLong());
        }
    }

    @Test
    void refusesAVersionItCantOpenAndUpgradesAnOlderOne() throws Exception {
        int current = EltaBexObjectInputStream.CURR_VERSION;
        // CURR_VERSION + 1 must be refused as newer than the bundled reader.
        Run newer = run("--input", write("new.psm", current + 1, boxModel()).toString(), "--output", d_dir.resolve("new.json").toString());
        assertNotEquals(0, newer.exit());
        assertTrue(newer.err().contains("Unsupported PSM version " + (current + 1) + ": source is newer than bundled EltaBex version " + current),
                newer.err());
        // One below OLDEST_VERSION is refused too, and, as with a bad hash, leaves no output file.
        Run old = run("--input", write("old.psm", EltaBexObjectInputStream.OLDEST_VERSION - 1, boxModel()).toString(),
                "--output", d_dir.resolve("old.json").toString());
        assertTrue(old.err().contains("source is not supported by bundled EltaBex version"), old.err());
        assertFalse(Files.exists(d_dir.resolve("old.json")));

        Path out = d_dir.resolve("up.json");
        // OLDEST_VERSION itself is read and upgraded. The run succeeds, and the warning names the
        // input file as up.psm, since no --file-name is given.
        assertEquals(0, run("--input", write("up.psm", EltaBexObjectInputStream.OLDEST_VERSION, boxModel()).toString(),
                "--output", out.toString()).exit());
        String warning = json(out).getAsJsonArray("warnings").get(0).getAsJsonObject().get("message").getAsString();
        assertEquals("up.psm was saved with PSM version " + EltaBexObjectInputStream.OLDEST_VERSION + " and is upgraded to version " + current,
                warning);
    }

    @Test
    void aModelThatCantBeMadeLiveFallsBackToTheSavedOne() throws Exception {
        // the box's top surface is not among the model's surfaces
        Serialized model = new Serialized("Broken", List.of(d_wallSurface), List.of(box()));
        Path out = d_dir.resolve("broken.json");
        // PyroMod throws for the Roof surface, yet the tool still exits 0 and writes a document.
        assertEquals(0, run("--input", write("broken.psm", EltaBexObjectInputStream.CURR_VERSION, model).toString(),
                "--output", out.toString()).exit());
        JsonObject doc = json(out);
        assertEquals("eltabex.domain.Serialized",
                doc.getAsJsonObject("objects").getAsJsonObject(doc.get("rootRef").getAsString()).get("className").getAsString());
        // The fallback is reported as the first warning, and the root keeps the saved Serialized
        // class.
        assertEquals("Unable to construct PyroMod; PSM-IR root uses Serialized fallback.",
                doc.getAsJsonArray("warnings").get(0).getAsJsonObject().get("message").getAsString());
    }

    @Test
    void refusesAMissingInputOrOutput() throws Exception {
        // Each required option is checked on its own. Output without input fails, and a valid
        // input without output fails, each with a message naming the missing option.
        Run noInput = run("--output", d_dir.resolve("x.json").toString());
        assertNotEquals(0, noInput.exit());
        assertTrue(noInput.err().contains("Missing --input"), noInput.err());
        Run noOutput = run("--input", write("m.psm", EltaBexObjectInputStream.CURR_VERSION, boxModel()).toString());
        assertNotEquals(0, noOutput.exit());
        assertTrue(noOutput.err().contains("Missing --output"), noOutput.err());
    }
}
