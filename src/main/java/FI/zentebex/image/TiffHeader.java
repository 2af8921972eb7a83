/*
 * Mutable holder for the properties of one TIFF image, with public fields that other code reads
 * and writes directly. The constructor gives each property a default. -1 marks unset width,
 * length, photometric, rows per strip, strips per image, tile size and JPEG values. null marks
 * absent arrays such as strip offsets, color map, sample info and tables, and other fields start
 * at fixed values. Alongside these it holds layout numbers such as stride, row size and bytes per
 * pixel, a Decompression object, consumer and property tables, red, green and blue byte arrays,
 * the color model, the file name and a pixel cache.
 */
package FI.zentebex.image;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;
import java.util.WeakHashMap;

public class TiffHeader
{
    
    public int magic;
    public int imagewidth;
    public int imagelength;
    public int imagedepth;
    public int bitspersample;
    public int sampleformat;
    public int photometric;
    public int threshholding;
    public int fillorder;
    public int orientation;
    public int samplesperpixel;
    public int predictor;
    public int rowsperstrip;
    public int planarconfig;
    public int stripsperimage;
    public int colormap[];
    public int extrasamples;
    public int sampleinfo[];
    public int tilewidth;
    public int tilelength;
    public int tiledepth;
    public int[] stripoffset;
    public int[] stripbytecount;
    public float ycbcrcoeffs[];
    public int ycbcrsubsampling[];
    public int ycbcrpositioning;
    public int jpegproc;
    public int jpegrestartinterval;
    public short qtab[][];
    public short dctab[][];
    public short actab[][];
    public float whitepoint[];
    public float primarychromas[];
    public float refblackwhite[];
    public int transferfunction[];
    public int inkset;
    public int dotrange[];

    public int stride;
    public int rowsize;
    public int size;
    public boolean istiled;
    
    public Decompression decompression;
    public Hashtable<ImageConsumer, Boolean> ics;
    public Hashtable<String, Object> properties;
    
    public byte red[];
    public byte green[];
    public byte blue[];
    
    public int bytespersample;
    public int bytesperpixel;
    public int offset1;
    public int offset2;
    public int mask;
    public int samplesperbyte;
    
    public ColorModel colorModel;
    public String fileName;
    
    /**
     * Keys are held weakly, so an entry can disappear once its Number key is no longer referenced
     * elsewhere.
     */
    public WeakHashMap<Number, int[]> pixelsCache;

    /**
     * Nothing is read from the file here; only its name is stored.
     */
    public TiffHeader( String filename )
    {
        magic = 0;
        imagewidth = -1;
        imagelength = -1;
        imagedepth = 1;
        bitspersample = 1;
        sampleformat = 4;
        photometric = -1;
        threshholding = 1;
        fillorder = 1;
        orientation = 1;
        samplesperpixel = 1;
        predictor = 1;
        rowsperstrip = -1;
        planarconfig = 1;
        stripsperimage = -1;
        colormap = null;
        extrasamples = 0;
        sampleinfo = null;
        tilewidth = -1;
        tilelength = -1;
        tiledepth = 1;
        stripoffset = null;
        stripbytecount = null;
        ycbcrcoeffs = null;
        ycbcrsubsampling = new int[] { 2, 2 };
        ycbcrpositioning = 1;
        jpegproc = -1;
        jpegrestartinterval = -1;
        qtab = null;
        dctab = null;
        actab = null;
        whitepoint = null;
        primarychromas = null;
        refblackwhite = null;
        transferfunction = null;
        inkset = 1;
        dotrange = null;
        size = 0;
        istiled = false;
        decompression = null;
        // Each header gets its own empty consumer and property tables.
        ics = new Hashtable<ImageConsumer, Boolean>();
        properties = new Hashtable<String, Object>();
        red = null;
        green = null;
        blue = null;
        colorModel = null;
        fileName = filename;
        pixelsCache = new WeakHashMap<Number, int[]>();
    }
}
