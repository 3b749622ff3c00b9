/*
 * Reads a PSM model through EltaBex classes loaded by reflection and writes it as a JSON
 * intermediate representation, or as NDJSON with a manifest line followed by one line per object,
 * optionally with five binary sidecars for geometry and textures. main checks the input hash,
 * opens the stream, checks the version and builds a root model, then hands the root to Graph.
 * Graph walks the object graph by reflection, gives each non-value object an id, counts statistics
 * and, when all sidecar paths are given, asks GeometrySidecars to append vertices, indices,
 * normals, UVs and image bytes to append-only streams. Every ref records offsets taken from the
 * sidecars' running byte counters. The sidecars and the temporary object stream must be closed
 * before the output is assembled, because the manifest and stats describe those finished byte
 * streams. Json is a small serializer used both for progress lines on standard output and for the
 * final document.
 */
package com.ralroren.eltabex;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class PsmImportCli {
    /**
     * Written as schemaVersion at the top level of the document; in NDJSON mode it goes into the
     * manifest line, since the prelude is a copy of the same map.
     */
    private static final int SCHEMA_VERSION = 5;

    /**
     * Reads options, then runs hash check, stream open, version check, model read, graph walk,
     * sidecar close and output write, in that order. System.exit(0) is reached only when nothing
     * was thrown, and it ends the JVM even if the loaded library left non-daemon threads running.
     */
    public static void main(String[] args) throws Exception {
        // A bare flag such as "--ndjson" is stored as the string "true", which the
        // Boolean.parseBoolean calls below accept.
        Map<String, String> options = parseArgs(args);
        // required throws IllegalArgumentException for a missing or empty value, so neither path
        // can be blank past this point.
        File input = new File(required(options, "--input"));
        File output = new File(required(options, "--output"));
        // The five sidecar paths are optional one by one, but geometry extraction is switched on
        // only when all five are present (see the geometrySidecars assignment below); with any one
        // missing, no sidecar is written at all.
        String vertexSidecarPath = options.get("--vertices-output");
        String indexSidecarPath = options.get("--indices-output");
        String normalSidecarPath = options.get("--normals-output");
        String uvSidecarPath = options.get("--uvs-output");
        String textureSidecarPath = options.get("--textures-output");
        // Only the label written to source.fileName; the file actually read is still --input.
        String displayFileName = options.getOrDefault("--file-name", input.getName());
        String expectedSha256 = options.get("--sha256");
        // The hash is always computed, even without --sha256, because the document records it as
        // source.sha256.
        String actualSha256 = sha256(input);
        // Compared case-insensitively, so an uppercase hex digest also matches the lowercase
        // output of hex(). A mismatch aborts before the EltaBex stream is opened, so nothing is
        // written.
        if (expectedSha256 != null && !expectedSha256.equalsIgnoreCase(actualSha256)) {
            throw new IOException("PSM source SHA-256 mismatch: expected " + expectedSha256 + ", actual " + actualSha256);
        }
        // Boolean.parseBoolean(null) is false, so progress lines are off unless --progress is
        // given.
        ProgressReporter progress = new ProgressReporter(Boolean.parseBoolean(options.get("--progress")));
        boolean ndjson = Boolean.parseBoolean(options.get("--ndjson"));
        progress.emit("openingStream");
        // If construction fails, the raw file stream is closed inside
        // openEltaBexObjectInputStream. On success the returned stream owns it and is closed by
        // closeQuietly in the outer finally.
        Object stream = openEltaBexObjectInputStream(input);
        try {
            progress.emit("readingHeader");
            // intValue turns any non-Number result, including null, into -1, which is then written
            // as psmVersion.
            int version = intValue(invoke(stream, "getVersion"));
            String revision = stringOrNull(invoke(stream, "getRevision"));
            // Runs before readModel, so a source the bundled library cannot open is rejected
            // before any model data is read.
            assertSupportedVersion(stream, version);
            progress.emit("readingModel");
            Object serializedModel = invoke(stream, "readModel");
            progress.emit("constructingModel");
            // Either a PyroMod wrapping the serialized model or, if that cannot be built, the
            // serialized model itself. The identity check passed to readWarnings tells the two
            // apart.
            Object root = constructPyroMod(serializedModel);
            // A count of 0 always passes the throttle in emitWalkingObjects, so a walk stage line
            // with itemsProcessed 0 appears before the first object is visited.
            progress.emitWalkingObjects(0);
            // Object lines are spooled next to the output, e.g. "out.json" gets
            // "out.json.objects.tmp", and copied after the manifest line once stats are known.
            Path objectsPath = ndjson
                ? Path.of(output.getPath() + ".objects.tmp")
                : null;
            Object rootRef;
            Graph graph;
            GeometrySidecars geometrySidecars = null;
            Writer objectWriter = null;
            // Set only after describe returns normally; the finally block uses it to delete a
            // half-written temporary object file.
            boolean walked = false;
            try {
                // The GeometrySidecars constructor opens all five files at once, and
                // FileOutputStream truncates any existing file at those paths.
                geometrySidecars = vertexSidecarPath != null
                    && indexSidecarPath != null
                    && normalSidecarPath != null
                    && uvSidecarPath != null
                    && textureSidecarPath != null
                    ? new GeometrySidecars(
                    Path.of(vertexSidecarPath),
                    Path.of(indexSidecarPath),
                    Path.of(normalSidecarPath),
                    Path.of(uvSidecarPath),
                    Path.of(textureSidecarPath)
                )
                    : null;
                // UTF-8 and buffered, so each object line is written in full text form; the buffer
                // is flushed when the writer is closed in the finally block.
                objectWriter = objectsPath == null
                    ? null
                    : new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(objectsPath.toFile())),
                        StandardCharsets.UTF_8
                    );
                // retainObjects is the inverse of ndjson. In NDJSON mode nodes are only streamed
                // and graph.objects stays empty, so memory does not grow with the number of
                // objects.
                graph = new Graph(
                    progress,
                    geometrySidecars,
                    objectWriter,
                    !ndjson
                );
                // Depth starts at 0 and grows by one per nested value. For an ordinary object the
                // result is a {"$ref": id} map; for a scalar, collection or value type it is the
                // inlined value.
                rootRef = graph.describe(root, 0);
                walked = true;
            } finally {
                // Closing here flushes the temporary object file and the sidecars before the
                // output is assembled, even if the walk failed. A failed walk leaves no temporary
                // object file.
                if (objectWriter != null) {
                    objectWriter.close();
                }
                if (geometrySidecars != null) {
                    geometrySidecars.close();
                }
                if (!walked && objectsPath != null) {
                    Files.deleteIfExists(objectsPath);
                }
            }

            // LinkedHashMap keeps insertion order, and Json writes entries in map order, so the
            // output key order is the order of these puts.
            Map<String, Object> source = new LinkedHashMap<>();
            source.put("fileName", displayFileName);
            // File.length() in bytes; this is the same file that was hashed above.
            source.put("byteLength", input.length());
            source.put("sha256", actualSha256);
            source.put("psmVersion", version);
            // readStaticInt yields -1 when the class or public static field cannot be read, so
            // teciVersion is -1 rather than a failure.
            source.put("teciVersion", readStaticInt("eltabex.io.EltaBexObjectInputStream", "TECI_VERSION"));
            source.put("revision", revision);

            Map<String, Object> document = new LinkedHashMap<>();
            document.put("schemaVersion", SCHEMA_VERSION);
            document.put("source", source);
            // Only an object root yields a ref map. For example {"$ref":"o1"} gives rootRef "o1",
            // while a root that was a scalar or collection gives null.
            document.put("rootRef", rootRef instanceof Map<?, ?> rootMap ? rootMap.get("$ref") : null);
            // Empty in NDJSON mode because nothing was retained; the key is removed from the
            // prelude in that mode anyway.
            document.put("objects", graph.objects);
            // Stream warnings come first, behind the fallback notice if PyroMod could not be
            // built, and the walk's own warnings are appended after them.
            List<Object> warnings = readWarnings(stream, root == serializedModel);
            warnings.addAll(graph.warnings);
            document.put("warnings", warnings);
            // Computed after the sidecars were closed, so the sidecar byte counters reported here
            // match the flushed file sizes.
            document.put("stats", graph.stats());
            document.put("diagnostics", graph.diagnostics());
            // artifactManifest reads the sidecar object directly, so it is requested only when
            // sidecars exist.
            if (geometrySidecars != null) {
                document.put("artifactManifest", graph.artifactManifest(source));
            }
            progress.emit("writingIr");
            // Resources close in reverse order, writer first and then out. The NDJSON branch
            // writes text through writer and raw bytes through out, so the two must be kept in
            // order.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(output));
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                if (ndjson) {
                    // NDJSON: manifest line first, then the streamed object lines
                    Map<String, Object> prelude = new LinkedHashMap<>(document);
                    prelude.remove("objects");
                    prelude.put("type", "manifest");
                    Json.write(writer, prelude);
                    writer.write('\n');
                    // The flush pushes the manifest text out of the writer's encoder into out
                    // before the raw copy starts; without it the manifest could land after the
                    // object lines.
                    writer.flush();
                    // Bytes are copied verbatim; every object line already ends in '\n', so the
                    // result is one JSON value per line.
                    Files.copy(objectsPath, out);
                } else {
                    Json.write(writer, document);
                }
            } finally {
                // The temporary object file is removed whether writing the output succeeded or
                // failed.
                if (objectsPath != null) {
                    Files.deleteIfExists(objectsPath);
                }
            }
        } finally {
            // Errors from close are swallowed, so a close failure can never replace an exception
            // thrown from the body.
            closeQuietly(stream);
        }

        // Emitted only after the output file is closed and the temporary file deleted.
        progress.emit("complete");
        System.exit(0);
    }

    /**
     * canOpenVersion must return exactly Boolean.TRUE; null or any other value counts as
     * unsupported. The message then says "newer than" when isNewer is TRUE and "not supported by"
     * otherwise, with the bundled CURR_VERSION (or -1 if unreadable) as the compared version.
     */
    private static void assertSupportedVersion(Object stream, int version) throws Exception {
        if (Boolean.TRUE.equals(invoke(stream, "canOpenVersion"))) {
            return;
        }
        int current = readStaticInt("eltabex.io.EltaBexObjectInputStream", "CURR_VERSION");
        String relation = Boolean.TRUE.equals(invoke(stream, "isNewer"))
            ? "newer than"
            : "not supported by";
        throw new IOException(
            "Unsupported PSM version " + version
                + ": source is " + relation + " bundled EltaBex version " + current
        );
    }

    /**
     * The constructor is looked up by the exact parameter types (InputStream, boolean, Optional)
     * and called with the buffered file stream, true, and the input file wrapped in Optional.
     */
    private static Object openEltaBexObjectInputStream(File input) throws Exception {
        Class<?> streamClass = Class.forName("eltabex.io.EltaBexObjectInputStream");
        Constructor<?> ctor = streamClass.getConstructor(InputStream.class, boolean.class, Optional.class);
        InputStream raw = new BufferedInputStream(new FileInputStream(input));
        try {
            // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException and
            // are rethrown as they are after the raw stream is closed.
            return ctor.newInstance(raw, true, Optional.of(input));
        } catch (Exception e) {
            // The stream is not handed on, so it is closed here
            raw.close();
            throw e;
        }
    }

    /**
     * Both classes are loaded by name. Catching Throwable also covers a linkage error from a
     * missing class, so any failure falls back to the serialized model instead of aborting the
     * import.
     */
    private static Object constructPyroMod(Object serializedModel) {
        try {
            Class<?> pyroModClass = Class.forName("eltabex.PyroMod");
            Class<?> serializedClass = Class.forName("eltabex.domain.Serialized");
            Constructor<?> ctor = pyroModClass.getConstructor(serializedClass);
            return ctor.newInstance(serializedModel);
        } catch (Throwable ex) {
            return serializedModel;
        }
    }

    /**
     * Collects warnings as maps with "message" and "source". Any exception while reading the
     * stream's warnings is swallowed, keeping whatever was added before it.
     */
    private static List<Object> readWarnings(Object stream, boolean fallbackRoot) {
        List<Object> warnings = new ArrayList<>();
        if (fallbackRoot) {
            Map<String, Object> warning = new LinkedHashMap<>();
            warning.put("message", "Unable to construct PyroMod; PSM-IR root uses Serialized fallback.");
            warning.put("source", "com.ralroren.eltabex.PsmImportCli");
            warnings.add(warning);
        }
        try {
            Object streamWarnings = invoke(stream, "getWarnings");
            if (streamWarnings == null) {
                return warnings;
            }
            // A plain Collection is used directly; otherwise flatten() and then getMembers() are
            // tried, and if neither yields a Collection the whole value becomes one warning.
            Collection<?> values = asCollection(streamWarnings);
            if (values != null) {
                // Each element becomes its own warning, with toString as the message and the
                // element's class name as the source.
                for (Object value : values) {
                    Map<String, Object> warning = new LinkedHashMap<>();
                    warning.put("message", String.valueOf(value));
                    warning.put("source", value.getClass().getName());
                    warnings.add(warning);
                }
            } else {
                Map<String, Object> warning = new LinkedHashMap<>();
                warning.put("message", String.valueOf(streamWarnings));
                warning.put("source", streamWarnings.getClass().getName());
                warnings.add(warning);
            }
        } catch (Exception ignored) {
        }
        return warnings;
    }

    /**
     * Tries three shapes in order: the value is itself a Collection, its public no-arg flatten()
     * returns one, or its public no-arg getMembers() returns one. Null means none matched.
     * readChildren also relies on this, so any walked object exposing such a method gets a
     * children list.
     */
    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection<?> values) {
            return values;
        }
        // A missing flatten method or a failure inside it is ignored, so the getMembers attempt
        // still runs.
        try {
            Object flattened = invoke(value, "flatten");
            if (flattened instanceof Collection<?> values) {
                return values;
            }
        } catch (Exception ignored) {
        }
        try {
            Object members = invoke(value, "getMembers");
            if (!(members instanceof Collection<?> values)) {
                return null;
            }
            return values;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Calls the stream's public close() reflectively and ignores every failure.
     */
    private static void closeQuietly(Object stream) {
        try {
            invoke(stream, "close");
        } catch (Exception ignored) {
        }
    }

    /**
     * getMethod finds only public no-arg methods, inherited ones included. A missing method throws
     * NoSuchMethodException straight to the caller, and most callers here catch that to mean the
     * feature is absent.
     */
    private static Object invoke(Object target, String methodName) throws Exception {
        Method method = target.getClass().getMethod(methodName);
        // A public method declared in a non-public class cannot be invoked reflectively from
        // another package without this.
        method.setAccessible(true);
        try {
            return method.invoke(target);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper. Errors such as OutOfMemoryError are rethrown as they
            // are; any other cause is wrapped in a plain Exception whose message names class and
            // method, e.g. "Failed to invoke X.getName: ...".
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof Error error) {
                throw error;
            }
            throw new Exception(
                "Failed to invoke " + target.getClass().getName() + "." + methodName + ": " + cause,
                cause
            );
        }
    }

    private static boolean implementsInterface(Class<?> type, String interfaceName) {
        for (Class<?> current : type.getInterfaces()) {
            if (current.getName().equals(interfaceName) || implementsInterface(current, interfaceName)) {
                return true;
            }
        }
        Class<?> superclass = type.getSuperclass();
        return superclass != null && implementsInterface(superclass, interfaceName);
    }

    /**
     * Reads a public static int field by class and field name. Any failure, whether class missing,
     * field missing or not an int, returns -1.
     */
    private static int readStaticInt(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getField(fieldName);
            return field.getInt(null);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * -1 marks a result that was not numeric, including null.
     */
    private static int intValue(Object value) {
        return value instanceof Number number ? number.intValue() : -1;
    }

    private static String stringOrNull(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Streams the file through the digest in 1 MiB reads, so large PSM files are never held in
     * memory; the result is the lowercase hex of the 32-byte digest.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, with negative bytes formatted as their
     * unsigned value, e.g. (byte) -1 gives "ff", so a 32-byte SHA-256 becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte value : bytes) {
            sb.append(String.format("%02x", value));
        }
        return sb.toString();
    }

    /**
     * Each token becomes a key. It takes the next token as its value unless that token starts with
     * "--", in which case the value is "true". For
     * ["--input","a.psm","--progress","--output","b.json"] this gives input=a.psm, progress=true,
     * output=b.json. A repeated key keeps its last value, and a value that itself starts with "--"
     * cannot be passed.
     */
    private static Map<String, String> parseArgs(String[] args) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                values.put(key, args[++i]);
            } else {
                values.put(key, "true");
            }
        }
        return values;
    }

    /**
     * Treats an empty string like an absent key, so "--input" followed by another flag, which
     * parses as "true", passes, but an explicit "" fails.
     */
    private static String required(Map<String, String> values, String key) {
        String value = values.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing " + key);
        }
        return value;
    }

    /**
     * Writes one compact JSON object per line to standard output and flushes after each, so a
     * process reading standard output line by line sees each stage as soon as it is reached.
     */
    private static final class ProgressReporter {
        /**
         * 100 ms in nanoseconds: the minimum gap between walk reports unless enough objects have
         * been added.
         */
        private static final long MIN_REPORT_INTERVAL_NANOS = 100_000_000L;
        /**
         * Alternatively, a report is due once this many more objects have been counted since the
         * last one.
         */
        private static final int MIN_OBJECT_REPORT_DELTA = 250;

        private final boolean enabled;
        /**
         * Starts below any real count; the first call at 0 is accepted regardless, because count 0
         * always qualifies.
         */
        private int lastObjectCount = -1;
        private long lastReportAtNanos = 0L;

        ProgressReporter(boolean enabled) {
            this.enabled = enabled;
        }

        void emit(String stage) {
            if (!enabled) {
                return;
            }
            Map<String, Object> progress = new LinkedHashMap<>();
            progress.put("type", "progress");
            progress.put("stage", stage);
            System.out.println(Json.write(progress));
            System.out.flush();
        }

        /**
         * Throttled: a call reports only when the count is 0, or has grown by at least 250 since
         * the last report, or at least 100 ms have passed. For example, after a report at 500
         * objects, a call at 700 within 50 ms is dropped and a call at 750 is printed.
         */
        void emitWalkingObjects(int objectCount) {
            if (!enabled) {
                return;
            }
            long now = System.nanoTime();
            boolean enoughObjectsAdvanced = objectCount == 0
                || objectCount - lastObjectCount >= MIN_OBJECT_REPORT_DELTA;
            boolean enoughTimeElapsed = now - lastReportAtNanos >= MIN_REPORT_INTERVAL_NANOS;
            if (!enoughObjectsAdvanced && !enoughTimeElapsed) {
                return;
            }
            Map<String, Object> progress = new LinkedHashMap<>();
            progress.put("type", "progress");
            progress.put("stage", "walkingObjects");
            progress.put("itemsProcessed", objectCount);
            System.out.println(Json.write(progress));
            System.out.flush();
            lastObjectCount = objectCount;
            lastReportAtNanos = now;
        }
    }

    /**
     * Walks one object graph, turning each non-value object into a node map with an id, class
     * name, kind, optional name, properties and child refs. It shares mutable counters and
     * warnings with stats(), diagnostics() and artifactManifest(), which must run after describe
     * has returned.
     */
    private static final class Graph {
        /**
         * Id to node map, in first-visit order; filled only when retainObjects is true.
         */
        final Map<String, Object> objects = new LinkedHashMap<>();
        /**
         * Keyed by object identity, not equals, so two equal but distinct objects get separate
         * ids. The size of this map is also the source of the next id.
         */
        private final IdentityHashMap<Object, String> ids = new IdentityHashMap<>();
        private final ProgressReporter progress;
        private final GeometrySidecars geometry;
        private final Writer objectWriter;
        private final boolean retainObjects;
        /**
         * Object id to the mesh geometry map filled from a Mesh's vertices and indices.
         * writeLeafElements later adds normalRef and uvSets to these same map instances.
         */
        private final Map<String, Object> geometryArtifactRefs = new LinkedHashMap<>();
        /**
         * Object id to the list of batched native geometry refs produced by writeNativeGeometry.
         */
        private final Map<String, Object> nativeGeometryArtifactRefs = new LinkedHashMap<>();
        /**
         * Warnings raised during the walk: failed fields, native geometry failures and omitted
         * point primitives.
         */
        private final List<Object> warnings = new ArrayList<>();
        private int objectCount = 0;
        private int geometryCount = 0;
        private int unknownObjectCount = 0;
        private int extractedPropertyCount = 0;
        private int failedPropertyCount = 0;
        private int materialObjectCount = 0;
        private int nativeGeometryOwnerCount = 0;
        private int nativeGeometryRefCount = 0;
        private int nativeCurveCount = 0;
        private int nativeFaceCount = 0;
        private int nativeLineSegmentCount = 0;
        private int nativeTriangleCount = 0;
        private int nativeUnsupportedPointCount = 0;
        private int nativePolygonHoleCount = 0;
        private int nativeNonIdentityTransformCount = 0;
        private int nativeAppearanceBatchCount = 0;
        private int nativeGeometryFailureCount = 0;
        private final Map<String, Integer> classCounts = new LinkedHashMap<>();
        private final Map<String, Integer> kindCounts = new LinkedHashMap<>();
        private final Map<String, Integer> propertyNameCounts = new LinkedHashMap<>();
        private final Map<String, Integer> materialClassCounts = new LinkedHashMap<>();

        Graph(
            ProgressReporter progress,
            GeometrySidecars geometry,
            Writer objectWriter,
            boolean retainObjects
        ) {
            this.progress = progress;
            this.geometry = geometry;
            this.objectWriter = objectWriter;
            this.retainObjects = retainObjects;
        }

        /**
         * The order of checks decides the output shape. Scalars, colours, vecmath tuples and unit
         * values are inlined and never get ids; arrays, collections and maps are inlined as JSON
         * arrays or objects and expanded again at every occurrence. Every other object gets an id
         * and is referenced as {"$ref": id}.
         */
        Object describe(Object value, int depth) {
            if (value == null) {
                return null;
            }
            // Enums count as scalars here, so they are written as their toString and never walked
            // field by field.
            if (isScalar(value)) {
                return scalar(value);
            }
            if (value instanceof Color color) {
                return color(color);
            }
            if (isVecmathTuple2d(value)) {
                return tuple2d(value);
            }
            if (isVecmathTuple3d(value)) {
                return tuple3d(value);
            }
            if (isUnitDouble(value)) {
                return unitDouble(value);
            }
            if (isUnitPoint3D(value)) {
                return unitPoint3D(value);
            }

            // Array, Collection and Map checks come after the value-type checks but before the id
            // lookup, so containers never receive ids.
            Class<?> type = value.getClass();
            if (type.isArray()) {
                return array(value, depth);
            }
            if (value instanceof Collection<?> items) {
                return collection(items, depth);
            }
            if (value instanceof Map<?, ?> map) {
                return map(map, depth);
            }

            // An object already seen returns only its ref, so shared objects appear once in
            // objects and a field pointing back at an ancestor ends the recursion.
            String existing = ids.get(value);
            if (existing != null) {
                return ref(existing);
            }

            // Ids follow the identity map's size, which only grows, so they are unique and
            // sequential: the first object is "o1", the next new one "o2".
            String id = "o" + (ids.size() + 1);
            // Registered before the fields are read, so that a cycle back to this object meets the
            // existing id instead of recursing without end.
            ids.put(value, id);
            objectCount++;
            Map<String, Object> node = new LinkedHashMap<>();
            Map<String, Object> propertyNames = new LinkedHashMap<>();
            String className = type.getName();
            String kind = inferKind(className);
            increment(classCounts, className);
            increment(kindCounts, kind);
            if (kind.equals("material")) {
                materialObjectCount++;
                increment(materialClassCounts, className);
            }
            node.put("id", id);
            node.put("className", className);
            node.put("kind", kind);
            String name = readName(value);
            if (name != null) {
                node.put("name", name);
            }
            node.put("properties", propertyNames);
            // The node goes into objects before its properties are filled, but it shares the same
            // propertyNames map, so later puts still appear in the JSON output.
            if (retainObjects) {
                objects.put(id, node);
            }
            // Called once per new object, with throttling handled inside the reporter.
            progress.emitWalkingObjects(objectCount);

            // Always 0 here, since propertyNames was just created; together with the empty
            // children check, the test at the end means "nothing at all was extracted".
            int propertyCountBefore = propertyNames.size();
            // Only the exact class melvotra.geometry.objs.Mesh gets a geometry map, and only when
            // sidecars are open; readFields routes that object's vertices and indices fields into
            // it.
            Map<String, Object> meshGeometry = geometry != null
                && type.getName().equals("melvotra.geometry.objs.Mesh")
                ? new LinkedHashMap<>()
                : null;
            readFields(value, propertyNames, depth, meshGeometry);
            // Any IImage implementation has its image bytes appended to the texture sidecar.
            // Wrapping the failure in ExtractionException makes it abort the whole import rather
            // than become a warning.
            if (geometry != null && implementsInterface(type, "melvotra.image.IImage")) {
                try {
                    propertyNames.put("embeddedImageRef", geometry.writeImage(value));
                } catch (Exception e) {
                    throw new ExtractionException(
                        "Failed to extract embedded PSM image",
                        e
                    );
                }
            }
            // An empty map means neither geometry field was seen, and no geometryRef is added. A
            // map with only one of the two offsets aborts the import.
            if (meshGeometry != null && !meshGeometry.isEmpty()) {
                // A mesh that wrote vertices but not indices, or the reverse, would leave a ref
                // consumers cannot resolve.
                if (!meshGeometry.containsKey("vertexOffset") || !meshGeometry.containsKey("indexOffset")) {
                    throw new ExtractionException("Incomplete PSM mesh geometry for " + id);
                }
                propertyNames.put("geometryRef", meshGeometry);
                geometryCount++;
                geometryArtifactRefs.put(id, meshGeometry);
            }
            // Native geometry owners are the exact class GenericGeomSrc or any IObstruction
            // implementation; for these, failures are caught and reported as warnings, so the walk
            // continues.
            if (geometry != null && isNativeGeometryOwner(type)) {
                try {
                    GeometrySidecars.NativeGeometryResult nativeResult = geometry.writeNativeGeometry(value);
                    nativeGeometryOwnerCount++;
                    nativeGeometryRefCount += nativeResult.refs.size();
                    nativeCurveCount += nativeResult.curveCount;
                    nativeFaceCount += nativeResult.faceCount;
                    nativeLineSegmentCount += nativeResult.lineSegmentCount;
                    nativeTriangleCount += nativeResult.triangleCount;
                    // Every batched ref counts as one geometry, added to the Mesh geometries
                    // counted above.
                    geometryCount += nativeResult.refs.size();
                    nativeUnsupportedPointCount += nativeResult.unsupportedPointCount;
                    nativePolygonHoleCount += nativeResult.polygonHoleCount;
                    nativeNonIdentityTransformCount += nativeResult.nonIdentityTransformCount;
                    // Each ref is one appearance batch, so this counter always grows by the same
                    // amount as nativeGeometryRefCount.
                    nativeAppearanceBatchCount += nativeResult.refs.size();
                    if (!nativeResult.refs.isEmpty()) {
                        propertyNames.put("geometryRefs", nativeResult.refs);
                        nativeGeometryArtifactRefs.put(id, nativeResult.refs);
                    }
                    // Points are read but never written to the sidecars, so their count is
                    // reported as a warning for this object.
                    if (nativeResult.unsupportedPointCount > 0) {
                        Map<String, Object> warning = new LinkedHashMap<>();
                        warning.put(
                            "message",
                            "Native PSM geometry for " + id + " omitted "
                                + nativeResult.unsupportedPointCount
                                + " point primitive(s)."
                        );
                        warning.put("source", type.getName());
                        warnings.add(warning);
                    }
                } catch (Exception e) {
                    nativeGeometryFailureCount++;
                    Map<String, Object> warning = new LinkedHashMap<>();
                    warning.put(
                        "message",
                        "Failed to extract native PSM geometry for " + id + ": " + e.getMessage()
                    );
                    warning.put("source", type.getName());
                    warnings.add(warning);
                }
            }
            // Children come after fields, so children already reached through a field are returned
            // as refs to their existing ids rather than described twice.
            List<String> children = readChildren(value, depth);
            if (!children.isEmpty()) {
                node.put("children", children);
            }
            // The extra keys embeddedImageRef, geometryRef and geometryRefs count as properties,
            // so an object with only sidecar output is not counted as unknown.
            if (propertyNames.size() == propertyCountBefore && children.isEmpty()) {
                unknownObjectCount++;
            }
            // Written after all descendants were described, so in NDJSON a node's line comes after
            // its descendants' lines. For example, a root o1 whose only child is o2 yields the o2
            // line first, then o1.
            writeObjectLine(node);
            return ref(id);
        }

        /**
         * Class match by name, with no EltaBex class loaded here; the interface check walks
         * superclasses and superinterfaces.
         */
        private boolean isNativeGeometryOwner(Class<?> type) {
            return type.getName().equals("eltabex.domain.geom.GenericGeomSrc")
                || implementsInterface(type, "eltabex.domain.geom.IObstruction");
        }

        /**
         * A no-op unless NDJSON spooling is on. Each call writes {"type":"object","object":node}
         * followed by a newline.
         */
        private void writeObjectLine(Map<String, Object> node) {
            if (objectWriter == null) {
                return;
            }
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("type", "object");
            line.put("object", node);
            try {
                Json.write(objectWriter, line);
                objectWriter.write('\n');
            } catch (IOException e) {
                // The unchecked ExtractionException passes through describe and readFields, where
                // it is rethrown, and so ends the import.
                throw new ExtractionException("Failed to stream PSM semantic object", e);
            }
        }

        /**
         * Sidecar totals are read straight from GeometrySidecars' counters, so vertexCount and
         * indexCount include both Mesh data and native batches.
         */
        Map<String, Object> stats() {
            Map<String, Object> stats = new LinkedHashMap<>();
            stats.put("objectCount", objectCount);
            stats.put("unknownObjectCount", unknownObjectCount);
            stats.put("extractedPropertyCount", extractedPropertyCount);
            stats.put("failedPropertyCount", failedPropertyCount);
            stats.put("materialObjectCount", materialObjectCount);
            stats.put("maxDepthReached", false);
            stats.put("truncated", false);
            if (geometry != null) {
                stats.put("geometryCount", geometryCount);
                stats.put("vertexCount", geometry.vertexCount);
                stats.put("indexCount", geometry.indexCount);
                stats.put("vertexSidecarBytes", geometry.vertexBytes);
                stats.put("indexSidecarBytes", geometry.indexBytes);
                stats.put("normalSidecarBytes", geometry.normalBytes);
                stats.put("uvSidecarBytes", geometry.uvBytes);
                stats.put("textureSidecarBytes", geometry.textureBytes);
                stats.put("normalCount", geometry.normalCount);
                stats.put("uvCount", geometry.uvCount);
                stats.put("textureCount", geometry.textureCount);
                stats.put("nativeGeometryOwnerCount", nativeGeometryOwnerCount);
                stats.put("nativeGeometryRefCount", nativeGeometryRefCount);
                stats.put("nativeCurveCount", nativeCurveCount);
                stats.put("nativeFaceCount", nativeFaceCount);
                stats.put("nativeLineSegmentCount", nativeLineSegmentCount);
                stats.put("nativeTriangleCount", nativeTriangleCount);
                stats.put("nativeUnsupportedPointCount", nativeUnsupportedPointCount);
                stats.put("nativePolygonHoleCount", nativePolygonHoleCount);
                stats.put("nativeNonIdentityTransformCount", nativeNonIdentityTransformCount);
                stats.put("nativeAppearanceBatchCount", nativeAppearanceBatchCount);
                stats.put("nativeGeometryFailureCount", nativeGeometryFailureCount);
            }
            return stats;
        }

        /**
         * Returns live maps, not copies, so they reflect every object counted before the call.
         */
        Map<String, Object> diagnostics() {
            Map<String, Object> diagnostics = new LinkedHashMap<>();
            diagnostics.put("classCounts", classCounts);
            diagnostics.put("kindCounts", kindCounts);
            // Counted by field name across all classes, so a field called "name" in two classes
            // counts under one key.
            diagnostics.put("propertyKeyCounts", propertyNameCounts);
            diagnostics.put("materialClassCounts", materialClassCounts);
            Map<String, Object> nativeGeometry = new LinkedHashMap<>();
            nativeGeometry.put("ownerCount", nativeGeometryOwnerCount);
            nativeGeometry.put("refCount", nativeGeometryRefCount);
            nativeGeometry.put("curveCount", nativeCurveCount);
            nativeGeometry.put("faceCount", nativeFaceCount);
            nativeGeometry.put("lineSegmentCount", nativeLineSegmentCount);
            nativeGeometry.put("triangleCount", nativeTriangleCount);
            nativeGeometry.put("unsupportedPointCount", nativeUnsupportedPointCount);
            nativeGeometry.put("polygonHoleCount", nativePolygonHoleCount);
            nativeGeometry.put("nonIdentityTransformCount", nativeNonIdentityTransformCount);
            nativeGeometry.put("appearanceBatchCount", nativeAppearanceBatchCount);
            nativeGeometry.put("failureCount", nativeGeometryFailureCount);
            diagnostics.put("nativeGeometry", nativeGeometry);
            return diagnostics;
        }

        /**
         * A second summary of the same run. It embeds the same source map, recomputes stats and
         * diagnostics, and lists only the walk's own warnings, not those read from the stream.
         */
        Map<String, Object> artifactManifest(Map<String, Object> source) {
            Map<String, Object> manifest = new LinkedHashMap<>();
            // The manifest's own format number, separate from SCHEMA_VERSION.
            manifest.put("version", 3);
            manifest.put("source", source);
            manifest.put("artifacts", geometry.artifacts());
            manifest.put("geometry", nativeGeometryArtifactRefs);
            // In NDJSON mode a leaf's normals and UVs join its mesh ref after the mesh line is
            // written, so the manifest is where those bytes are described.
            manifest.put("meshGeometry", geometryArtifactRefs);
            manifest.put("stats", stats());
            manifest.put("diagnostics", diagnostics());
            manifest.put("warnings", warnings);
            return manifest;
        }

        /**
         * Reads every instance field from the concrete class up to, but not including, Object. A
         * subclass field and a superclass field with the same name share one key, and the
         * superclass value, read later, overwrites the other.
         */
        private void readFields(
            Object value,
            Map<String, Object> properties,
            int depth,
            Map<String, Object> geometryRef
        ) {
            Class<?> type = value.getClass();
            while (type != null && type != Object.class) {
                for (Field field : type.getDeclaredFields()) {
                    int mods = field.getModifiers();
                    // Static, transient and compiler-generated fields are never part of an
                    // object's state as written here.
                    if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || field.isSynthetic()) {
                        continue;
                    }
                    if (shouldSkipField(field)) {
                        continue;
                    }
                    try {
                        // For classes in closed JDK modules this throws
                        // InaccessibleObjectException; the Throwable catch below turns that into a
                        // failed-property warning.
                        field.setAccessible(true);
                        Object fieldValue = field.get(value);
                        // Mesh vertices and indices go only to the sidecars and put no property
                        // key, yet they still count as extracted properties below.
                        if (geometryRef != null && field.getName().equals("vertices")) {
                            geometry.writeVertices(fieldValue, geometryRef);
                        } else if (geometryRef != null && field.getName().equals("indices")) {
                            geometry.writeIndices(fieldValue, geometryRef);
                        } else if (
                            geometry != null
                                && value.getClass().getName().contains("GeomNodeLeaf")
                                && field.getName().equals("elements")
                        ) {
                            // For a class whose name contains "GeomNodeLeaf", the elements field
                            // is summarized rather than walked. Its normals and UVs are written
                            // against the mesh ref of the object in the public geom field, looked
                            // up by identity among the ids already assigned; writeLeafElements
                            // returns early when that object has no id or no mesh ref.
                            properties.put(field.getName(), summarizeGeometryElements(fieldValue));
                            Object geom = value.getClass().getField("geom").get(value);
                            geometry.writeLeafElements(
                                ids.get(geom),
                                fieldValue,
                                geometryArtifactRefs
                            );
                        } else {
                            // Every other field is walked recursively, one level deeper.
                            properties.put(field.getName(), describe(fieldValue, depth + 1));
                        }
                        // Reached only when the field was handled without throwing.
                        extractedPropertyCount++;
                        increment(propertyNameCounts, field.getName());
                    } catch (Throwable e) {
                        // Extraction failures must keep propagating so that the import aborts. They
                        // are never downgraded to warnings.
                        if (e instanceof ExtractionException extractionFailure) {
                            throw extractionFailure;
                        }
                        // geometryRef is non-null for every field of a Mesh, so while sidecars are
                        // open any failing Mesh field aborts the import, not only vertices and
                        // indices.
                        if (geometryRef != null) {
                            throw new ExtractionException(
                                "Failed to write PSM geometry field " + field.getName(),
                                e
                            );
                        }
                        // The message names the declaring object's class and the field; the source
                        // is the exception's class name, e.g.
                        // "java.lang.reflect.InaccessibleObjectException".
                        Map<String, Object> warning = new LinkedHashMap<>();
                        warning.put("message", "Failed to extract " + value.getClass().getName() + "." + field.getName());
                        warning.put("source", e.getClass().getName());
                        warnings.add(warning);
                        failedPropertyCount++;
                    }
                }
                type = type.getSuperclass();
            }
        }

        /**
         * The fixed kind and source strings mark the summary as standing for element data held in
         * the PSM. Nothing inside the elements is walked, so no ids are assigned there.
         */
        private Map<String, Object> summarizeGeometryElements(Object elements) {
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("kind", "source-backed-mesh-elements");
            summary.put("source", "source/psm");
            summary.put("properties", summarizePropertySet(elements));
            return summary;
        }

        /**
         * Searches the class hierarchy for a declared field named d_props. A missing field, a null
         * elements object or a non-Map value gives an empty map; only an access failure aborts.
         */
        private Map<String, Object> summarizePropertySet(Object elements) {
            if (elements == null) {
                return Collections.emptyMap();
            }
            Class<?> type = elements.getClass();
            while (type != null && type != Object.class) {
                try {
                    Field propsField = type.getDeclaredField("d_props");
                    propsField.setAccessible(true);
                    Object props = propsField.get(elements);
                    // The pattern match fails for null too, so an unset field also yields an empty
                    // summary.
                    if (!(props instanceof Map<?, ?> map)) {
                        return Collections.emptyMap();
                    }
                    Map<String, Object> summary = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        summary.put(String.valueOf(entry.getKey()), summarizeElementValue(entry.getValue()));
                    }
                    return summary;
                } catch (NoSuchFieldException ignored) {
                    // Not declared at this level, so the next superclass is tried; if Object is
                    // reached, an empty map is returned.
                    type = type.getSuperclass();
                } catch (IllegalAccessException e) {
                    throw new ExtractionException(
                        "Failed to summarize mesh element properties",
                        e
                    );
                }
            }
            return Collections.emptyMap();
        }

        /**
         * Maps are recursed with stringified keys; collections and arrays shrink to count plus
         * element type; anything else counts as 1. For example, a float[12] gives
         * {"count":12,"valueType":"float"}, and a list of three Point3d gives count 3 with
         * valueType "javax.vecmath.Point3d".
         */
        private Object summarizeElementValue(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Map<?, ?> map) {
                Map<String, Object> summary = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    summary.put(String.valueOf(entry.getKey()), summarizeElementValue(entry.getValue()));
                }
                return summary;
            }
            // Only the first non-null element decides valueType, so a mixed collection reports one
            // type.
            if (value instanceof Collection<?> values) {
                Map<String, Object> summary = new LinkedHashMap<>();
                summary.put("count", values.size());
                summary.put("valueType", firstElementType(values));
                return summary;
            }
            // For arrays the component type comes from the array class itself, so even an empty
            // array reports its type, e.g. "int".
            if (value.getClass().isArray()) {
                Map<String, Object> summary = new LinkedHashMap<>();
                summary.put("count", Array.getLength(value));
                summary.put("valueType", value.getClass().getComponentType().getName());
                return summary;
            }
            // Strings, numbers and any other object are treated as a single value of their runtime
            // class.
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("count", 1);
            summary.put("valueType", value.getClass().getName());
            return summary;
        }

        /**
         * Returns "unknown" for an empty collection or one holding only nulls.
         */
        private String firstElementType(Collection<?> values) {
            for (Object value : values) {
                if (value != null) {
                    return value.getClass().getName();
                }
            }
            return "unknown";
        }

        /**
         * Children come from asCollection, which also tries flatten() and getMembers(). Every
         * child is described, and so registered if it is an object, but only ids of object
         * children enter the list; scalar and container children are dropped. A child reached
         * twice appears twice.
         */
        private List<String> readChildren(Object value, int depth) {
            Collection<?> children = asCollection(value);
            if (children == null) {
                return Collections.emptyList();
            }
            List<String> refs = new ArrayList<>();
            for (Object child : children) {
                Object result = describe(child, depth + 1);
                // Value types, containers and nulls come back without a "$ref" key, so they are
                // skipped here.
                if (result instanceof Map<?, ?> map && map.get("$ref") != null) {
                    refs.add(String.valueOf(map.get("$ref")));
                }
            }
            return refs;
        }

        /**
         * Primitive arrays are boxed one element at a time by Array.get, so int[]{1,2} becomes the
         * list [1, 2].
         */
        private Object array(Object value, int depth) {
            int length = Array.getLength(value);
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                values.add(describe(Array.get(value, i), depth + 1));
            }
            return values;
        }

        private Object collection(Collection<?> collection, int depth) {
            List<Object> values = new ArrayList<>();
            for (Object item : collection) {
                values.add(describe(item, depth + 1));
            }
            return values;
        }

        /**
         * Keys are stringified, so two keys with the same toString collapse into one entry, the
         * later one winning.
         */
        private Object map(Map<?, ?> map, int depth) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                values.put(String.valueOf(entry.getKey()), describe(entry.getValue(), depth + 1));
            }
            return values;
        }

        /**
         * Any Number qualifies, not only the boxed primitives, and any enum is included.
         */
        private boolean isScalar(Object value) {
            return value instanceof String
                || value instanceof Number
                || value instanceof Boolean
                || value instanceof Character
                || value.getClass().isEnum();
        }

        /**
         * Characters and enums become strings through toString; strings, numbers and booleans pass
         * through, since Json writes them natively.
         */
        private Object scalar(Object value) {
            if (value instanceof Character || value.getClass().isEnum()) {
                return String.valueOf(value);
            }
            return value;
        }

        /**
         * AWT colour channels as 0 to 255 integers, alpha included.
         */
        private Map<String, Object> color(Color color) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("r", color.getRed());
            value.put("g", color.getGreen());
            value.put("b", color.getBlue());
            value.put("a", color.getAlpha());
            return value;
        }

        /**
         * Matches the exact class name only, so subclasses of Point2d take the generic object path
         * and get ids.
         */
        private boolean isVecmathTuple2d(Object value) {
            return value.getClass().getName().equals("javax.vecmath.Point2d");
        }

        /**
         * Reads the public fields x and y. On any failure the map keeps whatever was added and
         * gains the toString under "value".
         */
        private Object tuple2d(Object value) {
            Map<String, Object> map = new LinkedHashMap<>();
            try {
                Class<?> type = value.getClass();
                map.put("x", type.getField("x").get(value));
                map.put("y", type.getField("y").get(value));
                map.put("className", type.getName());
            } catch (Exception e) {
                map.put("value", String.valueOf(value));
            }
            return map;
        }

        /**
         * Point3d and Vector3d share one representation; className records which one it was.
         */
        private boolean isVecmathTuple3d(Object value) {
            String name = value.getClass().getName();
            return name.equals("javax.vecmath.Point3d") || name.equals("javax.vecmath.Vector3d");
        }

        private Object tuple3d(Object value) {
            Map<String, Object> map = new LinkedHashMap<>();
            try {
                Class<?> type = value.getClass();
                map.put("x", type.getField("x").get(value));
                map.put("y", type.getField("y").get(value));
                map.put("z", type.getField("z").get(value));
                map.put("className", type.getName());
            } catch (Exception e) {
                map.put("value", String.valueOf(value));
            }
            return map;
        }

        /**
         * Matched by exact class name, so the class need not be on the classpath of this code.
         */
        private boolean isUnitDouble(Object value) {
            return value.getClass().getName().equals("melvotra.units.UnitDouble");
        }

        /**
         * Each part fails on its own: rawValue falls back to toString, and unit falls back to
         * null.
         */
        private Object unitDouble(Object value) {
            Map<String, Object> map = new LinkedHashMap<>();
            try {
                map.put("rawValue", invoke(value, "getRawValue"));
            } catch (Exception e) {
                map.put("rawValue", String.valueOf(value));
            }
            try {
                map.put("unit", String.valueOf(invoke(value, "getUnit")));
            } catch (Exception e) {
                map.put("unit", null);
            }
            return map;
        }

        private boolean isUnitPoint3D(Object value) {
            return value.getClass().getName().equals("melvotra.units.UnitPoint3D");
        }

        /**
         * One try covers all four calls. If getUnit fails after x, y and z succeeded, the map
         * keeps those three and also gains "value", the toString.
         */
        private Object unitPoint3D(Object value) {
            Map<String, Object> map = new LinkedHashMap<>();
            try {
                map.put("x", invoke(value, "x"));
                map.put("y", invoke(value, "y"));
                map.put("z", invoke(value, "z"));
                map.put("unit", String.valueOf(invoke(value, "getUnit")));
            } catch (Exception e) {
                map.put("value", String.valueOf(value));
            }
            return map;
        }

        /**
         * Uses a public no-arg getName if one exists. A missing method, a failure or a null result
         * means the node gets no "name" key.
         */
        private String readName(Object value) {
            try {
                Object name = invoke(value, "getName");
                return name == null ? null : String.valueOf(name);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The only form in which object-to-object links appear in the output.
         */
        private Map<String, Object> ref(String id) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("$ref", id);
            return ref;
        }

        /**
         * Fields named domain, parent or listeners are never followed, so objects reachable only
         * through them are not visited. Type filtering uses the field's declared type, not the
         * runtime value, so a Swing component held in an Object-typed field is still walked.
         */
        private boolean shouldSkipField(Field field) {
            String name = field.getName();
            if (name.equals("domain") || name.equals("parent") || name.equals("listeners")) {
                return true;
            }
            // Prefix tests on the fully qualified name of the declared type.
            String typeName = field.getType().getName();
            return typeName.startsWith("java.awt.Component")
                || typeName.startsWith("javax.swing.")
                || typeName.startsWith("melvotra.gui.");
        }

        /**
         * Case-insensitive substring tests on the full class name, package included; the first
         * match in this order wins. For example "eltabex.domain.FloorMaterial" is "floor" because
         * floor is tested before material, so it is not counted as a material object.
         */
        private String inferKind(String className) {
            String name = className.toLowerCase();
            if (name.contains("grid")) {
                return "mesh";
            }
            if (name.contains("floor")) {
                return "floor";
            }
            if (name.contains("obstruction")) {
                return "obstruction";
            }
            if (name.contains("hole")) {
                return "hole";
            }
            if (name.contains("vent")) {
                return "vent";
            }
            if (name.contains("surface")) {
                return "surface";
            }
            // Only objects whose kind resolves to "material" add to materialObjectCount and
            // materialClassCounts.
            if (name.contains("material")) {
                return "material";
            }
            if (name.contains("reaction")) {
                return "reaction";
            }
            if (name.contains("spec")) {
                return "species";
            }
            if (name.contains("particle")) {
                return "particle";
            }
            if (name.contains("device")) {
                return "device";
            }
            if (name.contains("control")) {
                return "control";
            }
            if (name.contains("hvac")) {
                return "hvac";
            }
            if (name.contains("scenario")) {
                return "scenario";
            }
            if (name.contains("view")) {
                return "view";
            }
            if (name.contains("tag")) {
                return "tag";
            }
            return "unknown";
        }

        /**
         * Starts missing keys at zero; LinkedHashMap keeps first-seen order for the diagnostics
         * output.
         */
        private void increment(Map<String, Integer> counts, String key) {
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }
    }

    /**
     * Owns five append-only output streams. Each write records the running byte counter before
     * writing as its offset and the counter's growth as its length, so every offset is an absolute
     * position in its file. The counters also feed stats and artifacts().
     */
    private static final class GeometrySidecars implements AutoCloseable {
        private final OutputStream vertices;
        private final OutputStream indices;
        private final OutputStream normals;
        private final OutputStream uvs;
        private final OutputStream textures;
        /**
         * Bytes written so far to each sidecar; together these equal the file sizes once the
         * streams are flushed on close.
         */
        private long vertexBytes;
        private long indexBytes;
        private long normalBytes;
        private long uvBytes;
        private long textureBytes;
        /**
         * Element totals across all writes: vertices, indices, normal tuples, UV tuples and
         * images.
         */
        private long vertexCount;
        private long indexCount;
        private long normalCount;
        private long uvCount;
        private long textureCount;

        GeometrySidecars(
            Path vertexPath,
            Path indexPath,
            Path normalPath,
            Path uvPath,
            Path texturePath
        ) throws IOException {
            // FileOutputStream creates or truncates each file at once, so after a run every
            // sidecar exists even if nothing was written to it.
            this.vertices = new BufferedOutputStream(new FileOutputStream(vertexPath.toFile()));
            this.indices = new BufferedOutputStream(new FileOutputStream(indexPath.toFile()));
            this.normals = new BufferedOutputStream(new FileOutputStream(normalPath.toFile()));
            this.uvs = new BufferedOutputStream(new FileOutputStream(uvPath.toFile()));
            this.textures = new BufferedOutputStream(new FileOutputStream(texturePath.toFile()));
        }

        /**
         * Each vertex is three little-endian doubles taken from its public x, y and z fields, 24
         * bytes in all. For example, after an earlier mesh of 10 vertices, a 4-vertex mesh gets
         * vertexOffset 240 and vertexByteLength 96. vertexCount in the ref is per mesh, while the
         * field of that name is the total.
         */
        void writeVertices(Object value, Map<String, Object> geometryRef) throws Exception {
            long offset = vertexBytes;
            int count = 0;
            // iterable accepts an Iterable or an array; anything else, null included, aborts with
            // ExtractionException.
            for (Object vertex : iterable(value)) {
                Class<?> type = vertex.getClass();
                writeDouble(vertices, ((Number) type.getField("x").get(vertex)).doubleValue());
                writeDouble(vertices, ((Number) type.getField("y").get(vertex)).doubleValue());
                writeDouble(vertices, ((Number) type.getField("z").get(vertex)).doubleValue());
                // Counted per vertex, after all three components have been written.
                vertexBytes += 24;
                vertexCount++;
                count++;
            }
            geometryRef.put("vertexArtifactId", "psm-vertices");
            geometryRef.put("vertexOffset", offset);
            geometryRef.put("vertexByteLength", vertexBytes - offset);
            geometryRef.put("vertexCount", count);
            // The label matches writeDouble's byte order.
            geometryRef.put("vertexFormat", "float64-le");
        }

        /**
         * Each index is written unchanged as four little-endian bytes, so it stays relative to
         * this mesh's own first vertex at vertexOffset rather than to the start of the vertex
         * file.
         */
        void writeIndices(Object value, Map<String, Object> geometryRef) throws Exception {
            long offset = indexBytes;
            int count = 0;
            for (Object index : iterable(value)) {
                // Any Number is accepted and narrowed with intValue.
                int number = ((Number) index).intValue();
                writeInt(indices, number);
                indexBytes += 4;
                indexCount++;
                count++;
            }
            geometryRef.put("indexArtifactId", "psm-indices");
            geometryRef.put("indexOffset", offset);
            geometryRef.put("indexByteLength", indexBytes - offset);
            geometryRef.put("indexCount", count);
            geometryRef.put("indexFormat", "uint32-le");
        }

        /**
         * The owner's display geometry is serialized by GeomWriter into memory, parsed back into
         * primitives, and batched into one sidecar ref per distinct topology and style. Any
         * exception from here, including ExtractionException, is turned into a warning by the
         * caller and does not abort the walk.
         */
        NativeGeometryResult writeNativeGeometry(Object owner) throws Exception {
            // Both accessors are public no-arg methods found by reflection; the owner class
            // supplies them.
            Object geom = invoke(owner, "getGeom");
            Object props = invoke(owner, "getDisplayProps");
            // This ExtractionException is caught by describe like any other failure here and
            // becomes a warning.
            if (geom == null || props == null) {
                throw new ExtractionException("PSM geometry owner returned no display geometry");
            }
            // Surfaces are numbered by position, so style records written by GeomWriter can refer
            // to a surface as a slot index.
            GeometryCaptureOutput capture = new GeometryCaptureOutput(materialSlots(owner));
            // Renders the display geometry into the in-memory capture, not to any file.
            invokeGeomWriter(capture, geom, props);
            // Parses with the current layout first and the legacy layout second; see
            // NativeGeometryCapture.read.
            NativeGeometryCapture primitives = NativeGeometryCapture.read(capture.toByteArray());
            NativeGeometryResult result = new NativeGeometryResult();
            result.curveCount = primitives.curveCount;
            result.faceCount = primitives.faceCount;
            result.unsupportedPointCount = primitives.unsupportedPointCount;
            result.polygonHoleCount = primitives.polygonHoleCount;
            // Counted on the scene node tree independently of the parsed primitives, and reported
            // only as a statistic.
            result.nonIdentityTransformCount = countNonIdentityTransforms(geom);

            // Batch primitives by topology and appearance
            Map<String, NativeGeometryGroup> groups = new LinkedHashMap<>();
            for (NativePrimitive primitive : primitives.primitives) {
                if (primitive.topology == null) {
                    continue;
                }
                // NaN or infinite coordinates are rejected before any batch is written, because
                // the float64 sidecar would otherwise carry values that consumers cannot place.
                for (float coordinate : primitive.coordinates) {
                    if (!Float.isFinite(coordinate)) {
                        throw new IOException("Native PSM geometry contains a non-finite coordinate");
                    }
                }
                // The key joins topology and the style's exact bit patterns, e.g.
                // "triangles:1065353216:0:0:1065353216:2" for opaque red in slot 2. Primitives
                // with the same key share one batch, and LinkedHashMap keeps first-seen order, so
                // refs come out in that order.
                NativeGeometryGroup group = groups.computeIfAbsent(
                    primitive.topology + ":" + primitive.style.key(),
                    key -> new NativeGeometryGroup(primitive.topology, primitive.style)
                );
                group.primitives.add(primitive);
                // Quads, polygons and line strips were split earlier, so each primitive here is
                // one segment or one triangle.
                if (primitive.topology.equals("line-segments")) {
                    result.lineSegmentCount++;
                } else {
                    result.triangleCount++;
                }
            }
            // Sidecar writes happen only now, after every primitive passed the finiteness check,
            // so a rejected owner leaves nothing in the sidecars.
            for (NativeGeometryGroup group : groups.values()) {
                result.refs.add(writeNativeGeometryGroup(group));
            }
            return result;
        }

        /**
         * Counts nodes whose getLocalTransform().isIdentity() is not exactly TRUE, starting with
         * the root and recursing through getChildren. A null children value aborts through
         * iterable, and the caller turns that into a warning.
         */
        private int countNonIdentityTransforms(Object node) throws Exception {
            int count = 0;
            Object transform = invoke(node, "getLocalTransform");
            // A null transform makes invoke fail on the null target, which also becomes a warning
            // at the caller.
            if (!Boolean.TRUE.equals(invoke(transform, "isIdentity"))) {
                count++;
            }
            // Recursion depth follows the node tree's depth.
            for (Object child : iterable(invoke(node, "getChildren"))) {
                count += countNonIdentityTransforms(child);
            }
            return count;
        }

        /**
         * Maps each surface object, by identity, to its position in getSurfaces. Surfaces already
         * numbered are kept if the loop fails partway; a missing method leaves the map empty.
         */
        private IdentityHashMap<Object, Integer> materialSlots(Object owner) {
            IdentityHashMap<Object, Integer> slots = new IdentityHashMap<>();
            // Any failure only reduces the slots available; the capture then writes -1 for objects
            // it cannot find.
            try {
                Object surfaces = invoke(owner, "getSurfaces");
                int index = 0;
                for (Object surface : iterable(surfaces)) {
                    slots.put(surface, index++);
                }
            } catch (Exception ignored) {
            }
            return slots;
        }

        private void invokeGeomWriter(
            ObjectOutput output,
            Object geom,
            Object props
        ) throws Exception {
            // The class and parameter types are resolved by name at each call, so a missing
            // library class surfaces as an exception the caller turns into a warning.
            Class<?> writerClass = Class.forName("melvotra.scene3d.GeomWriter");
            Method write = writerClass.getMethod(
                "write",
                ObjectOutput.class,
                Class.forName("melvotra.geometry.objs.node.IGeomNode"),
                Class.forName("melvotra.scene3d.geom.IPropsSrc"),
                double.class,
                double.class
            );
            try {
                // A static call, hence the null target; the two 0.001 arguments are passed as they
                // stand.
                write.invoke(null, output, geom, props, 0.001D, 0.001D);
            } catch (InvocationTargetException exception) {
                Throwable cause = exception.getCause() == null ? exception : exception.getCause();
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new Exception("EltaBex GeomWriter failed: " + cause, cause);
            }
        }

        /**
         * Each primitive's floats are widened to little-endian doubles. Indices are local to the
         * group and simply count up, one per vertex with no sharing. For example, a group of two
         * triangles writes 6 vertices (144 bytes) and the indices 0 to 5 (24 bytes).
         */
        private Map<String, Object> writeNativeGeometryGroup(NativeGeometryGroup group) throws IOException {
            long groupVertexOffset = vertexBytes;
            long groupIndexOffset = indexBytes;
            // Running vertex count within the group: the next index to write, and at the end the
            // group's vertexCount.
            int firstVertex = 0;
            int groupIndexCount = 0;
            for (NativePrimitive primitive : group.primitives) {
                for (float coordinate : primitive.coordinates) {
                    // The float-to-double widening is exact, so the sidecar holds the float
                    // coordinates without rounding.
                    writeDouble(vertices, coordinate);
                    vertexBytes += 8L;
                }
                int count = primitive.coordinates.length / 3;
                vertexCount += count;
                for (int i = 0; i < count; i++) {
                    // Sequential indices make every primitive reference only its own freshly
                    // written vertices.
                    writeInt(indices, firstVertex + i);
                    indexBytes += 4L;
                    indexCount++;
                    groupIndexCount++;
                }
                firstVertex += count;
            }

            Map<String, Object> appearance = new LinkedHashMap<>();
            appearance.put("color", group.style.color());
            // Opacity is clamped, so a fully opaque style, 1.0, omits the key.
            if (group.style.opacity < 1.0f) {
                appearance.put("opacity", (double) group.style.opacity);
            }

            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("topology", group.topology);
            ref.put("vertexArtifactId", "psm-vertices");
            ref.put("vertexOffset", groupVertexOffset);
            ref.put("vertexByteLength", vertexBytes - groupVertexOffset);
            // firstVertex equals the group's total vertex count after the loop.
            ref.put("vertexCount", firstVertex);
            ref.put("vertexFormat", "float64-le");
            ref.put("indexArtifactId", "psm-indices");
            ref.put("indexOffset", groupIndexOffset);
            ref.put("indexByteLength", indexBytes - groupIndexOffset);
            ref.put("indexCount", groupIndexCount);
            ref.put("indexFormat", "uint32-le");
            ref.put("appearance", appearance);
            // Objects missing from the surface map are captured as -1, and such styles carry no
            // materialSlot.
            if (group.style.materialSlot >= 0) {
                ref.put("materialSlot", group.style.materialSlot);
            }
            return ref;
        }

        /**
         * Per-owner totals that describe() adds to the Graph's counters; refs holds one map per
         * batch.
         */
        private static final class NativeGeometryResult {
            final List<Map<String, Object>> refs = new ArrayList<>();
            int curveCount;
            int faceCount;
            int lineSegmentCount;
            int triangleCount;
            int unsupportedPointCount;
            int polygonHoleCount;
            int nonIdentityTransformCount;
        }

        /**
         * One batch: every primitive sharing a topology and an exact style key.
         */
        private static final class NativeGeometryGroup {
            final String topology;
            final NativeStyle style;
            final List<NativePrimitive> primitives = new ArrayList<>();

            NativeGeometryGroup(String topology, NativeStyle style) {
                this.topology = topology;
                this.style = style;
            }
        }

        /**
         * Coordinates are flat x, y, z triples: 6 floats for a line segment, 9 for a triangle.
         */
        private static final class NativePrimitive {
            final String topology;
            final NativeStyle style;
            final float[] coordinates;

            NativePrimitive(String topology, NativeStyle style, float[] coordinates) {
                this.topology = topology;
                this.style = style;
                this.coordinates = coordinates;
            }
        }

        /**
         * Style plus the winding flag passed to polygon triangulation.
         */
        private static final class NativePolyMeta {
            final NativeStyle style;
            final boolean counterClockwise;

            NativePolyMeta(NativeStyle style, boolean counterClockwise) {
                this.style = style;
                this.counterClockwise = counterClockwise;
            }
        }

        /**
         * Colour and opacity are clamped to the range 0 to 1 when constructed, so key() and
         * color() see only clamped values; for example red 1.2 becomes 1.0 and -0.1 becomes 0.0.
         */
        private static final class NativeStyle {
            final float red;
            final float green;
            final float blue;
            final float opacity;
            final int materialSlot;

            /**
             * materialSlot is not clamped; -1 stands for "no slot".
             */
            NativeStyle(float red, float green, float blue, float opacity, int materialSlot) {
                this.red = clamp(red);
                this.green = clamp(green);
                this.blue = clamp(blue);
                this.opacity = clamp(opacity);
                this.materialSlot = materialSlot;
            }

            /**
             * Uses raw float bits, so only styles whose values are identical bit for bit share a
             * batch; 0.5f and 0.50001f stay separate.
             */
            String key() {
                return Float.floatToIntBits(red) + ":" + Float.floatToIntBits(green)
                    + ":" + Float.floatToIntBits(blue) + ":" + Float.floatToIntBits(opacity)
                    + ":" + materialSlot;
            }

            /**
             * Doubles, so Json writes them as ordinary decimal numbers.
             */
            List<Object> color() {
                return List.of((double) red, (double) green, (double) blue);
            }

            /**
             * Math.max and Math.min bound the value at both ends, e.g. 1.7 becomes 1.0.
             */
            private static float clamp(float value) {
                return Math.max(0f, Math.min(1f, value));
            }
        }

        /** Captures GeomWriter output; objects written are replaced by their material slot index. */
        private static final class GeometryCaptureOutput implements ObjectOutput {
            /**
             * DataOutputStream writes big-endian, which matches the DataInputStream used by
             * NativeGeometryCapture.
             */
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            private final DataOutputStream out = new DataOutputStream(bytes);
            /**
             * Shared with GeometrySidecars.materialSlots; the lookup is by identity.
             */
            private final IdentityHashMap<Object, Integer> materialSlots;

            GeometryCaptureOutput(IdentityHashMap<Object, Integer> materialSlots) {
                this.materialSlots = materialSlots;
            }

            /**
             * Flushes the data stream, then copies the whole capture into a new array for parsing.
             */
            byte[] toByteArray() throws IOException {
                out.flush();
                return bytes.toByteArray();
            }

            @Override
            public void writeObject(Object value) throws IOException {
                // Every object written becomes one int, its slot or -1 if unknown, so the stream
                // never contains serialized objects.
                Integer slot = materialSlots.get(value);
                out.writeInt(slot == null ? -1 : slot);
            }

            @Override
            public void write(int value) throws IOException {
                out.write(value);
            }

            @Override
            public void write(byte[] value) throws IOException {
                out.write(value);
            }

            @Override
            public void write(byte[] value, int offset, int length) throws IOException {
                out.write(value, offset, length);
            }

            @Override
            public void writeBoolean(boolean value) throws IOException {
                out.writeBoolean(value);
            }

            @Override
            public void writeByte(int value) throws IOException {
                out.writeByte(value);
            }

            @Override
            public void writeShort(int value) throws IOException {
                out.writeShort(value);
            }

            @Override
            public void writeChar(int value) throws IOException {
                out.writeChar(value);
            }

            @Override
            public void writeInt(int value) throws IOException {
                out.writeInt(value);
            }

            @Override
            public void writeLong(long value) throws IOException {
                out.writeLong(value);
            }

            @Override
            public void writeFloat(float value) throws IOException {
                out.writeFloat(value);
            }

            @Override
            public void writeDouble(double value) throws IOException {
                out.writeDouble(value);
            }

            @Override
            public void writeBytes(String value) throws IOException {
                out.writeBytes(value);
            }

            @Override
            public void writeChars(String value) throws IOException {
                out.writeChars(value);
            }

            @Override
            public void writeUTF(String value) throws IOException {
                out.writeUTF(value);
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        }

        /**
         * Parses the captured stream. Four header ints are skipped, then each record starts with
         * an int type tag, until GT_END. Each record adds primitives and counters to one result,
         * and a layout is accepted only if the data ends exactly after the end marker.
         */
        private static final class NativeGeometryCapture {
            /**
             * The two supported layouts differ in their texture-coordinate sections and by one
             * extra int in each style record.
             */
            private enum PrimitiveStreamFormat { LEGACY, TEXTURE_COORD_SETS }

            /**
             * Type tags as they appear in the stream. Line strips and polygons appear only as
             * top-level records; inside a mesh only point, segment, triangle and quad are
             * accepted.
             */
            private static final int GT_END = 0;
            private static final int GT_POINT = 1;
            private static final int GT_LINE_STRIP = 2;
            private static final int GT_LINESEG = 3;
            private static final int GT_TRIANGLE = 4;
            private static final int GT_QUAD = 5;
            private static final int GT_POLYGON = 6;
            private static final int GT_MESH = 7;

            /**
             * Flat primitives ready for batching, in the order read.
             */
            final List<NativePrimitive> primitives = new ArrayList<>();
            int curveCount;
            int faceCount;
            int unsupportedPointCount;
            int polygonHoleCount;

            /**
             * Any IOException in the current layout, including a truncated stream, triggers a
             * second pass with the legacy layout. If both fail, the error quotes both messages and
             * keeps the current-layout failure as suppressed.
             */
            static NativeGeometryCapture read(byte[] bytes) throws IOException {
                // Try the current stream layout first, then fall back to the legacy one
                try {
                    // Each pass builds a fresh result, so a failed first pass leaves nothing
                    // behind in the second.
                    return read(bytes, PrimitiveStreamFormat.TEXTURE_COORD_SETS);
                } catch (IOException current) {
                    try {
                        return read(bytes, PrimitiveStreamFormat.LEGACY);
                    } catch (IOException legacy) {
                        legacy.addSuppressed(current);
                        throw new IOException(
                            "Unsupported EltaBex GeomWriter primitive stream (current format: "
                                + current.getMessage() + "; legacy format: "
                                + legacy.getMessage() + ")",
                            legacy
                        );
                    }
                }
            }

            /**
             * EOFException from any read becomes an "Incomplete" IOException, so a layout that
             * reads too far also counts as a failure and lets read() try the other layout.
             */
            private static NativeGeometryCapture read(byte[] bytes, PrimitiveStreamFormat format) throws IOException {
                NativeGeometryCapture result = new NativeGeometryCapture();
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                    // Skip the four header ints
                    for (int i = 0; i < 4; i++) {
                        in.readInt();
                    }
                    // Unknown tags throw rather than being skipped, since their length is not
                    // known.
                    while (true) {
                        int type = in.readInt();
                        // GT_END is 0, so this test runs before the switch.
                        if (type == GT_END) {
                            break;
                        }
                        switch (type) {
                            case GT_POINT -> result.readPoint(in, format);
                            case GT_LINE_STRIP -> result.readLineStrip(in, format);
                            case GT_LINESEG -> result.readLineSegment(in, format);
                            case GT_TRIANGLE -> result.readTriangle(in, format);
                            case GT_QUAD -> result.readQuad(in, format);
                            case GT_POLYGON -> result.readPolygon(in, format);
                            case GT_MESH -> result.readMesh(in, format);
                            default -> throw new IOException(
                                "Unsupported EltaBex GeomWriter record type: " + type
                            );
                        }
                    }
                    // On a byte-array-backed stream available() is the exact count of unread
                    // bytes, so any trailing data rejects the layout.
                    if (in.available() != 0) {
                        throw new IOException(
                            "Unexpected bytes after EltaBex GeomWriter end marker"
                        );
                    }
                } catch (EOFException e) {
                    // Turned into a plain IOException so the caller's fallback catch sees it.
                    throw new IOException("Incomplete EltaBex GeomWriter primitive stream", e);
                }
                return result;
            }

            /**
             * The point is consumed so that parsing stays aligned, but it yields no primitive;
             * only the unsupported count grows.
             */
            private void readPoint(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                readMeta(in, format);
                // One point is three floats, which readPoints reads and discards.
                readPoints(in, 1);
                unsupportedPointCount++;
            }

            /**
             * A strip of n points becomes n - 1 segments of 6 floats each. For example, 4 points
             * (12 floats) give segments starting at floats 0, 3 and 6; a single point gives none.
             * The whole strip counts as one curve.
             */
            private void readLineStrip(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                curveCount++;
                NativeStyle style = readMeta(in, format);
                float[] coordinates = readPointArray(in);
                // i + 5 must be a valid index, so a trailing partial point is never read.
                for (int i = 0; i + 5 < coordinates.length; i += 3) {
                    primitives.add(new NativePrimitive("line-segments", style, new float[] {
                        coordinates[i], coordinates[i + 1], coordinates[i + 2],
                        coordinates[i + 3], coordinates[i + 4], coordinates[i + 5]
                    }));
                }
            }

            /**
             * One record, one curve and one segment of two points.
             */
            private void readLineSegment(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                curveCount++;
                NativeStyle style = readMeta(in, format);
                primitives.add(new NativePrimitive("line-segments", style, readPoints(in, 2)));
            }

            /**
             * The polygon metadata is read first because it precedes the points in the stream.
             */
            private void readTriangle(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                faceCount++;
                NativePolyMeta polyMeta = readPolyMeta(in, format);
                primitives.add(new NativePrimitive("triangles", polyMeta.style, readPoints(in, 3)));
            }

            /**
             * Counted as one face but stored as two triangles by addQuad.
             */
            private void readQuad(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                faceCount++;
                NativePolyMeta polyMeta = readPolyMeta(in, format);
                float[] corners = readPoints(in, 4);
                addQuad(polyMeta.style, corners);
            }

            /**
             * Rings are read in order; every ring after the first is counted as a hole. A zero
             * ring count still counts a face but reads nothing more for the record.
             */
            private void readPolygon(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                faceCount++;
                NativePolyMeta polyMeta = readPolyMeta(in, format);
                // readCount rejects negative counts and counts above 100,000,000.
                int ringCount = readCount(in, "polygon loop count");
                if (ringCount == 0) {
                    return;
                }
                List<float[]> rings = new ArrayList<>();
                for (int ring = 0; ring < ringCount; ring++) {
                    rings.add(readPointArray(in));
                }
                // For example, 3 rings add 2 holes.
                if (ringCount > 1) {
                    polygonHoleCount += ringCount - 1;
                }
                // Triangulation is delegated to the library; each result triangle becomes its own
                // primitive with the polygon's style.
                for (float[] triangle : triangulateNativePolygon(rings, polyMeta.counterClockwise)) {
                    primitives.add(new NativePrimitive("triangles", polyMeta.style, triangle));
                }
            }

            /**
             * Reads in order: an ignored boolean, the primitive type, points, an index array, a
             * texture-coordinate section whose form depends on the layout, a 3-tuple element
             * section, two boolean element sections, the styles, then run-length encoded style
             * indices. Only points, indices, styles and runs are kept.
             */
            private void readMesh(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                // Read only to keep the position in the stream; its value is not used.
                in.readBoolean();
                int primitiveType = in.readInt();
                if (primitiveType == GT_LINESEG) {
                    curveCount++;
                }
                // Positions are stored once, flat as x, y, z; primitives refer to them through the
                // index array.
                float[] coordinates = readPointArray(in);
                int[] indices = readIntArray(in);
                // The current layout stores a count of sets, each as a long, 2-tuple elements and
                // short elements; the legacy layout stores a single 2-tuple section.
                if (format == PrimitiveStreamFormat.TEXTURE_COORD_SETS) {
                    int textureCoordSetCount = readCount(in, "texture coordinate set count");
                    for (int set = 0; set < textureCoordSetCount; set++) {
                        in.readLong();
                        skipTupleElements(in, 2);
                        skipShortElements(in);
                    }
                } else {
                    skipTupleElements(in, 2);
                }
                // Skipped completely; only its size matters here.
                skipTupleElements(in, 3);
                // Two optional boolean sections come next, both skipped.
                skipBooleanElements(in);
                skipBooleanElements(in);
                int styleCount = readCount(in, "mesh style count");
                // A mesh with indices but no styles is rejected, since its primitives would have
                // no style to take.
                if (styleCount == 0 && indices.length > 0) {
                    throw new IOException("EltaBex mesh has primitives but no styles");
                }
                List<NativeStyle> styles = new ArrayList<>();
                for (int style = 0; style < styleCount; style++) {
                    styles.add(readMeta(in, format));
                }
                int propertyRunCount = readCount(in, "mesh property count");
                // Throws for any type other than point, segment, triangle or quad, so the switch
                // below cannot meet an unknown type.
                int vertexStride = verticesPerPrimitive(primitiveType);
                // Leftover indices are dropped, e.g. 7 triangle indices make 2 primitives.
                int primitiveCount = vertexStride == 0 ? 0 : indices.length / vertexStride;
                if (primitiveType == GT_TRIANGLE || primitiveType == GT_QUAD) {
                    faceCount += primitiveCount;
                }
                // Expand run-length encoded style indices to one style per primitive
                NativeStyle[] expandedStyles = new NativeStyle[primitiveCount];
                // Position in the expanded per-primitive style list.
                int property = 0;
                while (property < propertyRunCount) {
                    int runLength = readCount(in, "mesh property run");
                    int styleIndex = readCount(in, "mesh style index");
                    // Runs must be non-empty and fit within the declared total. For example, runs
                    // (2,0) and (1,1) with a total of 3 expand to [s0, s0, s1].
                    if (runLength == 0 || runLength > propertyRunCount - property) {
                        throw new IOException("Invalid EltaBex mesh property run: " + runLength);
                    }
                    if (styleIndex < 0 || styleIndex >= styles.size()) {
                        throw new IOException("Invalid EltaBex mesh style index: " + styleIndex);
                    }
                    // The extra bound stops writes past the end when the declared total exceeds
                    // the real primitive count.
                    for (int i = 0; i < runLength && property + i < expandedStyles.length; i++) {
                        expandedStyles[property + i] = styles.get(styleIndex);
                    }
                    property += runLength;
                }
                // Runs must add up exactly to the declared total.
                if (property != propertyRunCount) {
                    throw new IOException("Invalid EltaBex mesh property runs");
                }

                // Used for every primitive unless the expanded styles cover exactly one per
                // primitive. Without styles the fallback is opaque white with no material slot.
                NativeStyle fallback = styles.isEmpty()
                    ? new NativeStyle(1.0f, 1.0f, 1.0f, 1.0f, -1)
                    : styles.get(0);
                for (int primitive = 0; primitive < primitiveCount; primitive++) {
                    // A run total that differs from the primitive count discards every expanded
                    // style in favour of the fallback.
                    NativeStyle style = propertyRunCount == primitiveCount && expandedStyles[primitive] != null
                        ? expandedStyles[primitive]
                        : fallback;
                    int base = primitive * vertexStride;
                    switch (primitiveType) {
                        // Mesh points are only counted, like top-level points.
                        case GT_POINT -> unsupportedPointCount++;
                        case GT_LINESEG -> primitives.add(new NativePrimitive(
                            "line-segments",
                            style,
                            indexedPoints(coordinates, indices, base, 2)
                        ));
                        case GT_TRIANGLE -> primitives.add(new NativePrimitive(
                            "triangles",
                            style,
                            indexedPoints(coordinates, indices, base, 3)
                        ));
                        case GT_QUAD -> addQuad(style, indexedPoints(coordinates, indices, base, 4));
                        default -> throw new IOException(
                            "Unsupported EltaBex mesh primitive type: " + primitiveType
                        );
                    }
                }
            }

            /**
             * Splits the quad p0 p1 p2 p3 into the triangles (p0, p1, p2) and (p0, p2, p3), a fan
             * from the first corner that keeps the quad's winding. Floats 6 to 8 are p2 and 9 to
             * 11 are p3.
             */
            private void addQuad(NativeStyle style, float[] quad) {
                primitives.add(new NativePrimitive("triangles", style, new float[] {
                    quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7], quad[8]
                }));
                primitives.add(new NativePrimitive("triangles", style, new float[] {
                    quad[0], quad[1], quad[2], quad[6], quad[7], quad[8], quad[9], quad[10], quad[11]
                }));
            }

            /**
             * Vertex stride of each primitive type allowed inside a mesh record.
             */
            private static int verticesPerPrimitive(int type) throws IOException {
                return switch (type) {
                    case GT_POINT -> 1;
                    case GT_LINESEG -> 2;
                    case GT_TRIANGLE -> 3;
                    case GT_QUAD -> 4;
                    default -> throw new IOException("Unsupported EltaBex mesh primitive type: " + type);
                };
            }

            /**
             * Skips the texture section, a 3-tuple list and a boolean list, then reads the winding
             * flag and the style, in the order they appear in the stream.
             */
            private static NativePolyMeta readPolyMeta(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                if (format == PrimitiveStreamFormat.TEXTURE_COORD_SETS) {
                    int textureCoordSetCount = readCount(in, "polygon texture coordinate set count");
                    for (int set = 0; set < textureCoordSetCount; set++) {
                        in.readLong();
                        skipTupleList(in, 2);
                        skipShortList(in);
                    }
                } else {
                    skipTupleList(in, 2);
                }
                skipTupleList(in, 3);
                skipBooleanList(in);
                // Read here because it sits between the skipped lists and the style in the stream.
                boolean counterClockwise = in.readBoolean();
                return new NativePolyMeta(readMeta(in, format), counterClockwise);
            }

            /**
             * A style record: RGBA floats and a material slot int, then skipped fields, one int
             * more in the current layout. It is 40 bytes in the current layout and 36 in the
             * legacy one.
             */
            private static NativeStyle readMeta(DataInputStream in, PrimitiveStreamFormat format) throws IOException {
                float red = in.readFloat();
                float green = in.readFloat();
                float blue = in.readFloat();
                float opacity = in.readFloat();
                int materialSlot = in.readInt();
                // The remaining values are read only to keep the stream aligned.
                in.readFloat();
                in.readInt();
                in.readFloat();
                // The extra int in the current layout is the only difference between the two style
                // records.
                if (format == PrimitiveStreamFormat.TEXTURE_COORD_SETS) {
                    in.readInt();
                }
                in.readInt();
                return new NativeStyle(red, green, blue, opacity, materialSlot);
            }

            /**
             * An optional section: a presence boolean, then an ignored int, a tuple list and an
             * optional index list.
             */
            private static void skipTupleElements(DataInputStream in, int tupleSize) throws IOException {
                if (!in.readBoolean()) {
                    return;
                }
                // Ignored int that comes before the list.
                in.readInt();
                skipTupleList(in, tupleSize);
                skipOptionalIndices(in);
            }

            /**
             * Same framing as skipTupleElements, with a list of one-byte booleans.
             */
            private static void skipBooleanElements(DataInputStream in) throws IOException {
                if (!in.readBoolean()) {
                    return;
                }
                in.readInt();
                skipBooleanList(in);
                skipOptionalIndices(in);
            }

            /**
             * Same framing, with a list of two-byte shorts.
             */
            private static void skipShortElements(DataInputStream in) throws IOException {
                if (!in.readBoolean()) {
                    return;
                }
                in.readInt();
                skipShortList(in);
                skipOptionalIndices(in);
            }

            /**
             * Present only when the boolean is true; each index is 4 bytes, e.g. 10 indices skip
             * 40 bytes.
             */
            private static void skipOptionalIndices(DataInputStream in) throws IOException {
                if (!in.readBoolean()) {
                    return;
                }
                // Computed in long so the product never overflows int.
                long byteCount = (long) readCount(in, "element index count") * 4L;
                skipFully(in, byteCount);
            }

            /**
             * Tuples of 4-byte floats, e.g. 10 two-component tuples skip 80 bytes.
             */
            private static void skipTupleList(DataInputStream in, int tupleSize) throws IOException {
                long byteCount = (long) readCount(in, "tuple count") * tupleSize * 4L;
                skipFully(in, byteCount);
            }

            /**
             * One byte per boolean, as DataOutputStream writes them.
             */
            private static void skipBooleanList(DataInputStream in) throws IOException {
                skipFully(in, readCount(in, "boolean count"));
            }

            /**
             * Two bytes per short.
             */
            private static void skipShortList(DataInputStream in) throws IOException {
                long byteCount = (long) readCount(in, "short count") * 2L;
                skipFully(in, byteCount);
            }

            /**
             * skipBytes may skip fewer bytes than asked. When it skips none, readByte either
             * consumes one byte or throws EOFException, so the loop always moves forward and ends
             * at the end of the data.
             */
            private static void skipFully(DataInputStream in, long byteCount) throws IOException {
                long remaining = byteCount;
                while (remaining > 0L) {
                    // skipBytes takes an int, so large counts are skipped in chunks of at most
                    // Integer.MAX_VALUE.
                    int skipped = in.skipBytes((int) Math.min(Integer.MAX_VALUE, remaining));
                    if (skipped > 0) {
                        remaining -= skipped;
                        continue;
                    }
                    // Throws EOFException at the end of the stream, which read() reports as an
                    // incomplete stream.
                    in.readByte();
                    remaining--;
                }
            }

            /**
             * Accepts counts from 0 to 100,000,000; anything else is treated as a misread layout
             * and throws IOException.
             */
            private static int readCount(DataInputStream in, String label) throws IOException {
                int count = in.readInt();
                if (count < 0 || count > 100_000_000) {
                    throw new IOException("Invalid EltaBex " + label + ": " + count);
                }
                return count;
            }

            /**
             * A counted list of points, three floats each.
             */
            private static float[] readPointArray(DataInputStream in) throws IOException {
                return readPoints(in, readCount(in, "point count"));
            }

            /**
             * Reads points * 3 big-endian floats; multiplyExact throws ArithmeticException rather
             * than letting the size overflow.
             */
            private static float[] readPoints(DataInputStream in, int points) throws IOException {
                float[] values = new float[Math.multiplyExact(points, 3)];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readFloat();
                }
                return values;
            }

            /**
             * A counted list of big-endian ints.
             */
            private static int[] readIntArray(DataInputStream in) throws IOException {
                int count = readCount(in, "index count");
                int[] values = new int[count];
                for (int i = 0; i < count; i++) {
                    values[i] = in.readInt();
                }
                return values;
            }

            /**
             * Copies count points, named by indices starting at offset, into a new flat array.
             * With coordinates for 4 points (12 floats), index 3 copies floats 9 to 11, while
             * index 4 needs float 14 and is rejected.
             */
            private static float[] indexedPoints(float[] coordinates, int[] indices, int offset, int count) throws IOException {
                float[] values = new float[count * 3];
                for (int i = 0; i < count; i++) {
                    int index = indices[offset + i];
                    // Checks the last float of the point, so a partial trailing point is also
                    // rejected.
                    if (index < 0 || index * 3 + 2 >= coordinates.length) {
                        throw new IOException("EltaBex mesh index exceeds vertex count");
                    }
                    System.arraycopy(coordinates, index * 3, values, i * 3, 3);
                }
                return values;
            }

            /**
             * Builds one Point3d array per ring, the outer ring first, calls
             * GeneralPoly.triangulate with 0.001 and the winding flag, reads the result's public
             * field v1, and from that takes the vertices and indices fields. Every three indices
             * become one 9-float triangle.
             */
            private static List<float[]> triangulateNativePolygon(
                List<float[]> rings,
                boolean counterClockwise
            ) throws IOException {
                try {
                    // Point3d is loaded by name, like every other library type here.
                    Class<?> point3dClass = Class.forName("javax.vecmath.Point3d");
                    Constructor<?> pointCtor = point3dClass.getConstructor(double.class, double.class, double.class);
                    // A two-dimensional Point3d array with n empty rows; each row is replaced
                    // below by that ring's points.
                    Object ringArray = Array.newInstance(point3dClass, rings.size(), 0);
                    for (int ringIndex = 0; ringIndex < rings.size(); ringIndex++) {
                        float[] ring = rings.get(ringIndex);
                        // A ring needs whole x, y, z triples and at least three points, i.e. 9
                        // floats.
                        if (ring.length % 3 != 0 || ring.length < 9) {
                            throw new IOException("PSM polygon loop must contain at least three points");
                        }
                        Object points = Array.newInstance(point3dClass, ring.length / 3);
                        for (int i = 0; i < ring.length; i += 3) {
                            Array.set(
                                points,
                                i / 3,
                                pointCtor.newInstance((double) ring[i], (double) ring[i + 1], (double) ring[i + 2])
                            );
                        }
                        Array.set(ringArray, ringIndex, points);
                    }
                    // The constructor is chosen by the exact array class, Point3d[][].
                    Class<?> polyClass = Class.forName("melvotra.geometry.objs.GeneralPoly");
                    Object poly = polyClass.getConstructor(ringArray.getClass()).newInstance(ringArray);
                    Object triangulated = polyClass.getMethod(
                        "triangulate",
                        double.class,
                        boolean.class
                    ).invoke(poly, 0.001D, counterClockwise);
                    // The triangulated vertex positions come back as Point3d objects, read through
                    // their public fields below.
                    Object mesh = triangulated.getClass().getField("v1").get(triangulated);
                    Object vertices = mesh.getClass().getField("vertices").get(mesh);
                    int[] indices = (int[]) mesh.getClass().getField("indices").get(mesh);
                    // The index count must be a whole number of triangles.
                    if (indices.length % 3 != 0) {
                        throw new IOException("Native EltaBex polygon triangulation returned incomplete triangles");
                    }
                    Field x = point3dClass.getField("x");
                    Field y = point3dClass.getField("y");
                    Field z = point3dClass.getField("z");
                    List<float[]> triangles = new ArrayList<>();
                    for (int i = 0; i < indices.length; i += 3) {
                        float[] triangle = new float[9];
                        for (int vertexIndex = 0; vertexIndex < 3; vertexIndex++) {
                            int index = indices[i + vertexIndex];
                            // Every index must point into the returned vertex array.
                            if (index < 0 || index >= Array.getLength(vertices)) {
                                throw new IOException("Native EltaBex polygon triangulation returned an invalid index");
                            }
                            Object vertex = Array.get(vertices, index);
                            triangle[vertexIndex * 3] = ((Number) x.get(vertex)).floatValue();
                            triangle[vertexIndex * 3 + 1] = ((Number) y.get(vertex)).floatValue();
                            triangle[vertexIndex * 3 + 2] = ((Number) z.get(vertex)).floatValue();
                        }
                        triangles.add(triangle);
                    }
                    return triangles;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause() == null ? e : e.getCause();
                    throw new IOException("Native EltaBex polygon triangulation failed: " + cause, cause);
                } catch (ReflectiveOperationException e) {
                    throw new IOException("Native EltaBex polygon triangulation is unavailable", e);
                }
            }
        }

        /**
         * Adds normal and UV tuples to an existing mesh ref found by the geom object's id. A null
         * id or a missing ref makes it return without writing. Primitives are taken to be
         * triangles, so the primitive count is indexCount / 3.
         */
        void writeLeafElements(
            String geometryId,
            Object elements,
            Map<String, Object> geometryRefs
        ) throws Exception {
            // Null when the geom object had not been given an id at the time this is called.
            if (geometryId == null) {
                return;
            }
            // Only mesh refs recorded by describe are found here.
            Object geometryMeta = geometryRefs.get(geometryId);
            if (!(geometryMeta instanceof Map<?, ?>)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> geometryRef = (Map<String, Object>) geometryMeta;

            // Triangles are assumed: three vertices per primitive.
            int vertsPerPrim = 3;
            int primCount = ((Number) geometryRef.get("indexCount")).intValue() / vertsPerPrim;

            // Both property keys are public static fields of the Elements class, read by name.
            Object normalProp = Class.forName("melvotra.geometry.objs.elem.Elements")
                .getField("NORMAL")
                .get(null);
            Object uvProp = Class.forName("melvotra.geometry.objs.elem.Elements")
                .getField("UV")
                .get(null);

            // Null means the element set holds no normals, and normalRef is omitted.
            Object normals = propertySetGet(elements, normalProp);
            if (normals != null) {
                Map<String, Object> normalRef = writeElementTuples(
                    normals,
                    primCount,
                    vertsPerPrim,
                    3,
                    this.normals,
                    normalBytes
                );
                // The counters grow only after a successful write, because writeElementTuples
                // receives the starting offset and reports the length.
                normalBytes += ((Number) normalRef.get("byteLength")).longValue();
                normalCount += ((Number) normalRef.get("count")).longValue();
                normalRef.put("artifactId", "psm-normals");
                geometryRef.put("normalRef", normalRef);
            }

            // UVs are expected as a map from set key to component; any other non-null type is
            // ignored.
            Object uvSets = propertySetGet(elements, uvProp);
            // The map's entry order decides the order of the UV sets in the sidecar.
            if (uvSets instanceof Map<?, ?> map) {
                Map<String, Object> uvRefs = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    Object uvComponent = entry.getValue();
                    // Null entries are skipped and get no ref.
                    if (uvComponent == null) {
                        continue;
                    }
                    Map<String, Object> uvRef = writeElementTuples(
                        uvComponent,
                        primCount,
                        vertsPerPrim,
                        2,
                        uvs,
                        uvBytes
                    );
                    uvBytes += ((Number) uvRef.get("byteLength")).longValue();
                    uvCount += ((Number) uvRef.get("count")).longValue();
                    uvRef.put("artifactId", "psm-uvs");
                    uvRefs.put(String.valueOf(entry.getKey()), uvRef);
                }
                if (!uvRefs.isEmpty()) {
                    geometryRef.put("uvSets", uvRefs);
                }
            }
        }

        /**
         * Calls IPropertySet.get(Prop) reflectively; elements must implement IPropertySet or the
         * call throws.
         */
        private Object propertySetGet(Object elements, Object prop) throws Exception {
            Class<?> propClass = Class.forName("melvotra.util.IPropertySet$Prop");
            Class<?> psClass = Class.forName("melvotra.util.IPropertySet");
            Method get = psClass.getMethod("get", propClass);
            return get.invoke(elements, prop);
        }

        /**
         * Calls getPrimVertElement(primitive, vertex) for every pair, primitive by primitive, and
         * writes x, y and, for three components, z as little-endian floats. For example, 4
         * triangles with normals write 12 tuples, 144 bytes; a UV set for the same mesh writes 96
         * bytes.
         */
        private Map<String, Object> writeElementTuples(
            Object elementComponent,
            int primCount,
            int vertsPerPrim,
            int components,
            OutputStream stream,
            long baseOffset
        ) throws Exception {
            long entryCount = 0;
            // Resolved once on the component's runtime class and reused for every call.
            Method getPrimVertElement = elementComponent.getClass()
                .getMethod("getPrimVertElement", int.class, int.class);

            // Primitive-major order: every vertex of primitive 0, then of primitive 1, and so on.
            for (int primIdx = 0; primIdx < primCount; primIdx++) {
                for (int vertIdx = 0; vertIdx < vertsPerPrim; vertIdx++) {
                    Object elem = getPrimVertElement.invoke(elementComponent, primIdx, vertIdx);
                    if (elem == null) {
                        throw new ExtractionException("PSM mesh element tuple is null");
                    }
                    Class<?> elemType = elem.getClass();
                    writeFloat(stream, ((Number) elemType.getField("x").get(elem)).floatValue());
                    writeFloat(stream, ((Number) elemType.getField("y").get(elem)).floatValue());
                    if (components == 3) {
                        writeFloat(stream, ((Number) elemType.getField("z").get(elem)).floatValue());
                    }
                    entryCount++;
                }
            }

            Map<String, Object> ref = new LinkedHashMap<>();
            // The caller's running counter before this write, so the offset is an absolute
            // position in the sidecar.
            ref.put("offset", baseOffset);
            ref.put("byteLength", entryCount * components * 4L);
            ref.put("count", entryCount);
            ref.put("format", "float32-le");
            return ref;
        }

        /**
         * Copies the image's source bytes into the texture sidecar while hashing them, then
         * records offset, length, hash, a MIME type guessed from the file name, and whatever
         * getWidth and getHeight return.
         */
        Map<String, Object> writeImage(Object value) throws Exception {
            long offset = textureBytes;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // open(0) is called on the object getSource returns; try-with-resources closes the
            // stream it yields.
            Object imageSource = invoke(value, "getSource");
            try (InputStream in = (InputStream) imageSource.getClass()
                .getMethod("open", int.class)
                .invoke(
                    imageSource,
                    0
                )) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // A zero-length read is skipped; the loop ends only when read returns -1.
                    if (read == 0) {
                        continue;
                    }
                    textures.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    textureBytes += read;
                }
            }
            textureCount++;
            // A null file name becomes the string "null", which maps to image/jpeg.
            String filename = String.valueOf(invoke(value, "getFilename"));
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("artifactId", "psm-textures");
            ref.put("offset", offset);
            ref.put("byteLength", textureBytes - offset);
            ref.put("sha256", hex(digest.digest()));
            // Judged from the file name only, not from the bytes.
            ref.put("mimeType", imageMimeType(filename));
            ref.put("fileName", filename);
            ref.put("width", invoke(value, "getWidth"));
            ref.put("height", invoke(value, "getHeight"));
            return ref;
        }

        /**
         * Case-insensitive suffix test. Anything other than .png or .gif, e.g. ".bmp" or no
         * extension, is labelled image/jpeg.
         */
        private String imageMimeType(String filename) {
            String name = filename.toLowerCase();
            if (name.endsWith(".png")) {
                return "image/png";
            }
            if (name.endsWith(".gif")) {
                return "image/gif";
            }
            return "image/jpeg";
        }

        /**
         * All five artifacts are always listed, in a fixed order and with their final byte counts,
         * even when zero. The ids match the artifactId values in the refs.
         */
        List<Object> artifacts() {
            List<Object> values = new ArrayList<>();
            values.add(artifact("psm-vertices", "geometry-vertices", vertexBytes, "float64-le"));
            values.add(artifact("psm-indices", "geometry-indices", indexBytes, "uint32-le"));
            values.add(artifact("psm-normals", "geometry-normals", normalBytes, "float32-le"));
            values.add(artifact("psm-uvs", "geometry-uvs", uvBytes, "float32-le"));
            values.add(artifact("psm-textures", "texture", textureBytes, "binary"));
            return values;
        }

        private Map<String, Object> artifact(String id, String kind, long byteLength, String encoding) {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("id", id);
            value.put("kind", kind);
            value.put("byteLength", byteLength);
            value.put("encoding", encoding);
            return value;
        }

        /**
         * Arrays are wrapped in a read-only list view without copying. Any other value, including
         * null, aborts with ExtractionException.
         */
        private Iterable<?> iterable(Object value) {
            // Lists, sets and other Iterables are used directly.
            if (value instanceof Iterable<?> iterableValue) {
                return iterableValue;
            }
            if (value != null && value.getClass().isArray()) {
                int length = Array.getLength(value);
                // Elements are read from the array only when the list is iterated.
                return new AbstractList<>() {
                    @Override
                    public Object get(int index) {
                        return Array.get(value, index);
                    }

                    @Override
                    public int size() {
                        return length;
                    }
                };
            }
            throw new ExtractionException("Unsupported PSM mesh collection: " + value);
        }

        /**
         * Little-endian with the raw bits, so NaN payloads are kept. For example, 1.0 has the bits
         * 0x3FF0000000000000 and is written as 00 00 00 00 00 00 F0 3F.
         */
        private void writeDouble(OutputStream stream, double value) throws IOException {
            long bits = Double.doubleToRawLongBits(value);
            for (int i = 0; i < 64; i += 8) {
                stream.write((int) (bits >>> i) & 0xff);
            }
        }

        /**
         * Little-endian, lowest byte first: 258 is written as 02 01 00 00.
         */
        private void writeInt(OutputStream stream, int value) throws IOException {
            for (int i = 0; i < 32; i += 8) {
                stream.write((value >>> i) & 0xff);
            }
        }

        /**
         * The raw float bits go out in the same little-endian order as ints.
         */
        private void writeFloat(OutputStream stream, float value) throws IOException {
            writeInt(stream, Float.floatToRawIntBits(value));
        }

        /**
         * Every stream is closed even if an earlier close fails, and the first failure is thrown
         * only after all five have been tried.
         */
        @Override
        public void close() throws IOException {
            IOException failure = null;
            try {
                vertices.close();
            } catch (IOException e) {
                failure = e;
            }
            try {
                indices.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
            try {
                normals.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
            try {
                uvs.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
            try {
                textures.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * Unchecked, so it passes through describe and the reflection helpers; readFields tells it
     * apart to keep it from becoming a warning.
     */
    private static final class ExtractionException extends RuntimeException {
        ExtractionException(String message) {
            super(message);
        }

        ExtractionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Compact JSON with no whitespace. Maps become objects with stringified keys, Iterables become
     * arrays, and any other non-scalar value is written as its toString in quotes. Entries come
     * out in the map's iteration order.
     */
    private static final class Json {
        /**
         * StringWriter does not throw IOException on writes, so the wrap exists only to satisfy
         * the checked signature.
         */
        static String write(Object value) {
            StringWriter out = new StringWriter();
            try {
                write(out, value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toString();
        }

        static void write(Writer out, Object value) throws IOException {
            writeValue(out, value);
        }

        /**
         * The check order matters: Maps are tested before Iterables, and unmatched types, Java
         * arrays among them, fall to toString.
         */
        private static void writeValue(Appendable out, Object value) throws IOException {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String s) {
                string(out, s);
            } else if (value instanceof Number n) {
                number(out, n);
            } else if (value instanceof Boolean b) {
                out.append(String.valueOf(b));
            } else if (value instanceof Map<?, ?> map) {
                object(out, map);
            } else if (value instanceof Iterable<?> values) {
                array(out, values);
            } else {
                // This is where unit values, enums that reach the writer and any other object get
                // their text form.
                string(out, String.valueOf(value));
            }
        }

        /**
         * JSON has no literal for NaN or infinity, so non-finite Float and Double values are
         * written as null. Other Number types use their toString as it stands.
         */
        private static void number(Appendable out, Number value) throws IOException {
            if ((value instanceof Float || value instanceof Double)
                && !Double.isFinite(value.doubleValue())) {
                out.append("null");
                return;
            }
            out.append(String.valueOf(value));
        }

        /**
         * A key's toString is always quoted, so a numeric key such as 1 becomes "1".
         */
        private static void object(Appendable out, Map<?, ?> map) throws IOException {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys go through the same escaping as string values.
                string(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeValue(out, entry.getValue());
            }
            out.append('}');
        }

        /**
         * Works on any Iterable, including the lists built by the walker and the sidecar artifact
         * list.
         */
        private static void array(Appendable out, Iterable<?> values) throws IOException {
            out.append('[');
            boolean first = true;
            for (Object value : values) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                writeValue(out, value);
            }
            out.append(']');
        }

        private static void string(Appendable out, String value) throws IOException {
            out.append('"');
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                switch (ch) {
                    case '\\':
                        out.append("\\\\");
                        break;
                    case '"':
                        out.append("\\\"");
                        break;
                    case '\b':
                        out.append("\\b");
                        break;
                    case '\f':
                        out.append("\\f");
                        break;
                    case '\n':
                        out.append("\\n");
                        break;
                    case '\r':
                        out.append("\\r");
                        break;
                    case '\t':
                        out.append("\\t");
                        break;
                    default:
                        // Control characters without a short escape use four lowercase hex digits.
                        if (ch < 0x20) {
                            out.append(String.format("\\u%04x", (int) ch));
                        } else {
                            out.append(ch);
                        }
                }
            }
            out.append('"');
        }
    }
}
