/*
 * Builds a small model in memory and writes it as a .psm file in the layout the importer reads: an
 * int PSM version, a UTF revision string, then the Serialized model. main puts together the
 * surfaces, the box, the translated generic geometry and a PNG image, then writes them in one
 * stream so shared surfaces stay shared.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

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

/**
 * Writes a small model file: a box obstruction, generic geometry (a line strip, a polygon with a
 * hole and a mesh with normals and two UV sets, moved 10 m along x) and an embedded image.
 * Arguments: the .psm to write, and optionally the PSM version to write in its header.
 */
public class MakeSamplePsm {
    /**
     * args[0] is required: without it main fails with ArrayIndexOutOfBoundsException before
     * anything is written, and a non-numeric args[1] fails in parseInt.
     */
    public static void main(String[] args) throws Exception {
        Surface concrete = new Surface("Concrete", Color.GRAY);
        Surface roof = new Surface("Roof", new Color(180, 40, 30));
        // Alpha 128 of 255 gives the glass an opacity of about 0.5.
        Surface glass = new Surface("Glass", new Color(90, 160, 230, 128));
        BoxObstruction wall = new BoxObstruction("Wall", new UnitPoint3D(0, 0, 0, SI.METER),
                new UnitPoint3D(4, 0.2, 3, SI.METER), concrete, roof);

        // The same outline serves as the line strip and as the polygon's outer ring; the hole ring
        // sits 0.5 m in from each side.
        Point3d[] outline = {new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(2, 2, 0), new Point3d(0, 2, 0)};
        Point3d[] hole = {new Point3d(0.5, 0.5, 0), new Point3d(0.5, 1.5, 0), new Point3d(1.5, 1.5, 0), new Point3d(1.5, 0.5, 0)};
        // Four corners at z 1 and six indices, so two triangles, 0-1-2 and 0-2-3.
        Mesh mesh = new Mesh(new Point3d[] {new Point3d(0, 0, 1), new Point3d(1, 0, 1), new Point3d(1, 1, 1), new Point3d(0, 1, 1)},
                new int[] {0, 1, 2, 0, 2, 3});
        Vector3d up = new Vector3d(0, 0, 1);
        // One UV per index, not per vertex. Index positions 0 and 3 are both vertex 0 and both get
        // (0,0); positions 2 and 4 are both vertex 2 and both get (1,1).
        Point2d[] uv = {new Point2d(0, 0), new Point2d(1, 0), new Point2d(1, 1), new Point2d(0, 0), new Point2d(1, 1), new Point2d(0, 1)};
        Elements elements = new Elements();
        elements.set(Elements.NORMAL, new ElementArray<>(List.of(up, up, up, up, up, up)));
        // LinkedHashMap keeps default ahead of lightmap, in the order the sets were put.
        Map<String, ElementArray<Point2d>> uvSets = new LinkedHashMap<>();
        uvSets.put("default", new ElementArray<>(List.of(uv)));
        uvSets.put("lightmap", new ElementArray<>(List.of(uv)));
        elements.set(Elements.UV, uvSets);
        // A translation of 10 m along x, applied to all three leaves of the group.
        Matrix4d moved = new Matrix4d();
        moved.setIdentity();
        moved.setTranslation(new Vector3d(10, 0, 0));
        GenericGeomSrc shape = new GenericGeomSrc("Imported shape", new GeomNodeGroup(new Transform(moved),
                new GeomNodeLeaf(new LineStrip(outline)),
                new GeomNodeLeaf(new GeneralPoly(new Point3d[][] {outline, hole})),
                new GeomNodeLeaf(mesh, elements)), glass);

        BufferedImage picture = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        // One orange pixel at (1, 1), so the image is not blank.
        picture.setRGB(1, 1, 0xff8800);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        EmbeddedImage backdrop = new EmbeddedImage("backdrop.png", png.toByteArray());

        Serialized model = new Serialized("Sample", List.of(concrete, roof, glass), List.<Serializable>of(wall, shape, backdrop));
        // Without a second argument the header gets CURR_VERSION; any other number is written as
        // given, unchecked.
        int version = args.length > 1 ? Integer.parseInt(args[1]) : EltaBexObjectInputStream.CURR_VERSION;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[0]))) {
            out.writeInt(version);
            // The revision string written after the version.
            out.writeUTF("sample-1");
            out.writeObject(model);
        }
        System.out.println("Wrote " + args[0] + " (PSM version " + version + ")");
    }
}
