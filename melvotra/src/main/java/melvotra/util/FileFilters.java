/*
 * Holds shared JavaFX file chooser filters, one static constant per file kind. Each constant pairs
 * a label passed through Intl.intl with one or more glob patterns of the form "*.ext". Because the
 * fields are static final, each label is computed once, when the class is first initialized, and
 * every caller gets the same filter instance. Several constants share a pattern and differ only in
 * their label.
 */
package melvotra.util;

import javafx.stage.FileChooser;

import melvotra.Intl;

public class FileFilters {
    public static final FileChooser.ExtensionFilter EXT_FILTER_AVI = new FileChooser.ExtensionFilter(Intl.intl("Audio-Video Interlaced"), "*.avi");
    public static final FileChooser.ExtensionFilter EXT_FILTER_BMP = new FileChooser.ExtensionFilter(Intl.intl("BMP Files"), "*.bmp");
    public static final FileChooser.ExtensionFilter EXT_FILTER_CONTAM = new FileChooser.ExtensionFilter(Intl.intl("CONTAM Input Files"), "*.prj");
    public static final FileChooser.ExtensionFilter EXT_FILTER_CSV = new FileChooser.ExtensionFilter(Intl.intl("CSV Files"), "*.csv");
    /**
     * Uses the same *.csv pattern as EXT_FILTER_CSV and differs only in its label, so a dialog can
     * present the file as occupant position data.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_CSV_OCCUPANTS = new FileChooser.ExtensionFilter(Intl.intl("Occupant Positions CSV"), "*.csv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_DAE = new FileChooser.ExtensionFilter(Intl.intl("Collada DAE"), "*.dae");
    public static final FileChooser.ExtensionFilter EXT_FILTER_DXF = new FileChooser.ExtensionFilter(Intl.intl("Drawing Exchange Format File"), "*.dxf");
    public static final FileChooser.ExtensionFilter EXT_FILTER_DWG = new FileChooser.ExtensionFilter(Intl.intl("Drawing (AutoDesk)"), "*.dwg");
    public static final FileChooser.ExtensionFilter EXT_FILTER_EXE = new FileChooser.ExtensionFilter(Intl.intl("Executable Files"), "*.exe");
    public static final FileChooser.ExtensionFilter EXT_FILTER_FBX = new FileChooser.ExtensionFilter(Intl.intl("Autodesk FBX"), "*.fbx");
    /**
     * Accepts two extensions, so a file ending in either .data or .txt is listed when this filter
     * is selected. The *.txt pattern overlaps EXT_FILTER_INFERNO and EXT_FILTER_TEXT.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_FDS4 = new FileChooser.ExtensionFilter(Intl.intl("FDS 4 Input Files"), "*.data", "*.txt");
    public static final FileChooser.ExtensionFilter EXT_FILTER_FDS6 = new FileChooser.ExtensionFilter(Intl.intl("FDS 6 Input Files"), "*.fds");
    /**
     * Uses the same *.fds pattern as EXT_FILTER_FDS6, so the two differ only in their label. Code
     * that checks which one was chosen must compare the filter itself or its label, not its
     * extensions.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_FDS6_DATABASE = new FileChooser.ExtensionFilter(Intl.intl("FDS 6 Database Files"), "*.fds");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GEOM = new FileChooser.ExtensionFilter(Intl.intl("GEOM Files"), "*.geom");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GIF = new FileChooser.ExtensionFilter(Intl.intl("GIF Files"), "*.gif");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GLB = new FileChooser.ExtensionFilter(Intl.intl("GL Transmission Format Binary"), "*.glb");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GLTF = new FileChooser.ExtensionFilter(Intl.intl("GL Transmission Format"), "*.gltf");
    /**
     * Covers both the plain and the XML form of IFC under one entry.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_IFC = new FileChooser.ExtensionFilter(Intl.intl("Industry Foundation Classes (BIM)"), "*.ifc", "*.ifcxml");
    /**
     * Uses the generic *.txt pattern, so the pattern alone does not tell these files apart from
     * other text files.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_INFERNO = new FileChooser.ExtensionFilter(Intl.intl("Inferno Files"), "*.txt");
    public static final FileChooser.ExtensionFilter EXT_FILTER_JSON = new FileChooser.ExtensionFilter(Intl.intl("JSON Files"), "*.json");
    /**
     * Lists only *.jpg, while EXT_FILTER_JPEG_ALL below also accepts .jpeg, .jif and .jpe. Choose
     * this one where only the .jpg spelling should be offered.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_JPEG_SINGLE = new FileChooser.ExtensionFilter(Intl.intl("JPEG Files"), "*.jpg");
    public static final FileChooser.ExtensionFilter EXT_FILTER_JPEG_ALL = new FileChooser.ExtensionFilter(Intl.intl("JPEG FIles"), "*.jpg", "*.jpeg", "*.jif", "*.jpe");
    public static final FileChooser.ExtensionFilter EXT_FILTER_LOG = new FileChooser.ExtensionFilter(Intl.intl("LOG FIles"), "*.log");
    public static final FileChooser.ExtensionFilter EXT_FILTER_MD5ANIM = new FileChooser.ExtensionFilter(Intl.intl("MD5 Animation"), "*.md5anim");
    public static final FileChooser.ExtensionFilter EXT_FILTER_MD5MESH = new FileChooser.ExtensionFilter(Intl.intl("MD5 Mesh"), "*.md5mesh");
    public static final FileChooser.ExtensionFilter EXT_FILTER_OBJ = new FileChooser.ExtensionFilter(Intl.intl("Alias OBJ"), "*.obj");
    public static final FileChooser.ExtensionFilter EXT_FILTER_LICENSE = new FileChooser.ExtensionFilter(Intl.intl("License Files"), "*.lic");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PATHFINDER = new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Model Files"), "*.pth");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PSLIB = new FileChooser.ExtensionFilter(Intl.intl("Eltabex Library Files"), "*.pslib");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PFR = new FileChooser.ExtensionFilter(Intl.intl("PFR Files"), "*.pfr");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PDF = new FileChooser.ExtensionFilter(Intl.intl("PDF Files"), "*.pdf");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PNG = new FileChooser.ExtensionFilter(Intl.intl("PNG Files"), "*.png");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PPM = new FileChooser.ExtensionFilter(Intl.intl("PPM Files"), "*.ppm");
    public static final FileChooser.ExtensionFilter EXT_FILTER_ELTABEX = new FileChooser.ExtensionFilter(Intl.intl("EltaBex Model Files"), "*.psm");
    public static final FileChooser.ExtensionFilter EXT_FILTER_ELTABEX_RESULTS_VISUALIZATION = new FileChooser.ExtensionFilter(Intl.intl("EltaBex Results Visualization"), "*.smvv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_SMOKEVIEW = new FileChooser.ExtensionFilter(Intl.intl("Smokeview Files"), "*.smv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_SMOKEVIEW_INI = new FileChooser.ExtensionFilter(Intl.intl("Smokeview INI Files"), "*.ini");
    public static final FileChooser.ExtensionFilter EXT_FILTER_STL = new FileChooser.ExtensionFilter(Intl.intl("STereoLithography Files"), "*.stl");
    /**
     * Accepts both spellings of the TARGA extension.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_TARGA = new FileChooser.ExtensionFilter(Intl.intl("TARGA Files"), "*.tga", "*.targa");
    /**
     * Shares *.txt with EXT_FILTER_INFERNO and EXT_FILTER_FDS4, so all three list every .txt file.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_TEXT = new FileChooser.ExtensionFilter(Intl.intl("Text Files"), "*.txt");
    public static final FileChooser.ExtensionFilter EXT_FILTER_TIFF = new FileChooser.ExtensionFilter(Intl.intl("TIFF Files"), "*.tif");
    /**
     * Uses the same *.obj pattern as EXT_FILTER_OBJ under a different label.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_WAVEFRONT = new FileChooser.ExtensionFilter(Intl.intl("Wavefront"), "*.obj");
    public static final FileChooser.ExtensionFilter EXT_FILTER_WMV = new FileChooser.ExtensionFilter(Intl.intl("Windows Media Format"), "*.wmv");
    /**
     * New filters follow the same pattern as the others: a label passed through Intl.intl and one
     * or more "*.ext" globs.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_ZIP = new FileChooser.ExtensionFilter(Intl.intl("ZIP Files"), "*.zip");
}
