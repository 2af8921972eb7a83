/*
 * Shows several TiffImage objects, each placed at its own rectangle, as one image whose pixels are
 * read through a GroupSampleModel. The class is also an ImageProducer. Consumers kept in the ics
 * table first receive the dimensions, color model and hints. They then receive each row read from
 * the sample model, and finally a completion status. startProduction registers a consumer and runs
 * produce on a new thread; an exception there is printed and reported to every consumer as
 * IMAGEERROR. Subimages and sub-rasters build new group sample models over the same images and
 * rectangles, with the origin shifted by the requested position.
 */
package FI.zentebex.image;

import FI.zentebex.common.Support;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.ImagingOpException;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class GroupImage extends TiffImage implements ImageProducer, Runnable
{
    /**
     * Registered consumers; only the keys matter, since every value put is Boolean.TRUE, so adding
     * a consumer twice leaves one entry.
     */
    Hashtable<ImageConsumer, Boolean> ics = new Hashtable<ImageConsumer, Boolean>();

    public Object getProperty( String name, ImageObserver observer )
    {
        return UndefinedProperty;
    }

    public Object getProperty( String name )
    {
        return null;
    }

    /**
     * The new image's origin is this image's origin plus (x, y), so offsets add up: an image at
     * offset (10, 0) asked for getSubimage(5, 5, ...) reads from (15, 5) of the group.
     */
    public BufferedImage getSubimage( int x, int y, int w, int h )
    {
        try
        {
            GroupImage image = new GroupImage( sampleModel.xOffset + x, sampleModel.yOffset + y, w, h,
                ((GroupSampleModel)sampleModel).images, ((GroupSampleModel)sampleModel).rectangles );
            // The subimage shares this very table, so a consumer added to either image is seen by
            // both.
            image.ics = ics;
            return image;
        }
        catch (IOException e)
        {
            // getSubimage cannot declare IOException, so the failure is rethrown as the unchecked
            // ImagingOpException.
            throw new ImagingOpException( Support.stackTrace( e ) );
        }
    }

    public String[] getPropertyNames()
    {
        return null;
    }

    /**
     * The image presents itself as a single tile at index (0, 0), which getTile answers with the
     * whole data.
     */
    public int getNumXTiles()
    {
        return 1;
    }

    public int getNumYTiles()
    {
        return 1;
    }

    public int getMinTileX()
    {
        return 0;
    }

    public int getMinTileY()
    {
        return 0;
    }

    public int getTileWidth()
    {
        return 0;
    }

    public int getTileHeight()
    {
        return 0;
    }

    public int getTileGridXOffset()
    {
        return 0;
    }

    public int getTileGridYOffset()
    {
        return 0;
    }

    public Raster getTile( int x, int y )
    {
        if (x == 0 && y == 0)
            return getData();
        // Any tile index other than (0, 0) is out of range.
        throw new ArrayIndexOutOfBoundsException();
    }

    public Raster getData( Rectangle rect )
    {
        try
        {
            // The new model's origin is this model's origin plus the rectangle's corner, and its
            // size is the rectangle's, so the raster covers only rect.
            GroupSampleModel sm = new GroupSampleModel( sampleModel.xOffset + rect.x, sampleModel.yOffset + rect.y,
                rect.width, rect.height, ((GroupSampleModel)sampleModel).images, ((GroupSampleModel)sampleModel).rectangles );
        
            return Raster.createRaster( sm, new TiffDataBuffer( sm ), null );
        }
        catch (IOException e)
        {
            throw new ImagingOpException( Support.stackTrace( e ) );
        }
    }

    public void addConsumer( ImageConsumer ic )
    {
        ics.put( ic, Boolean.TRUE );
    }

    public boolean isConsumer( ImageConsumer ic )
    {
        return ics.containsKey( ic );
    }

    public void removeConsumer( ImageConsumer ic )
    {
        ics.remove( ic );
    }

    public void requestTopDownLeftRightResend( ImageConsumer ic )
    {
    }

    void error()
    {
		// Signals a failed production to every registered consumer.
		for ( Enumeration en = ics.keys(); en.hasMoreElements(); )
            ((ImageConsumer)en.nextElement()).imageComplete( ImageConsumer.IMAGEERROR );
    }

    public void setPixels( int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize )
    {
        for (Enumeration en = ics.keys(); en.hasMoreElements(); )
        {
            ImageConsumer ic = (ImageConsumer)en.nextElement();
            // DirectColorModel pixels are delivered one 1x1 call at a time; other models get the
            // whole block in one call.
            if (model instanceof DirectColorModel)
            {
                // direct color pixels are passed to the consumer one at a time
                int i, j;
                int pixel[] = new int[1];
                // After a row, toi has moved w places, so adding scansize - w lands on the next
                // row's start; with w = 4, scansize = 10, offset = 0, row 0 reads 0..3 and row 1
                // reads 10..13.
                int inc = scansize - w;
                int toi = offset;
                for (j = y; j < y + h; j++, toi += inc)
                    for (i = x; i < x + w; i++)
                    {
                        pixel[0] = pixels[toi++];
                        ic.setPixels( i, j, 1, 1, model, pixel, 0, scansize );
                    }
            }
            else
                ic.setPixels( x, y, w, h, model, pixels, offset, scansize );
        }
    }
    
    /**
     * Returns at once when no consumer is registered; otherwise every consumer is set up before
     * any pixels are sent, and all are told STATICIMAGEDONE after the last row.
     */
    public void produce() throws IOException
    {
        if (ics.isEmpty())
            return;

        int j;
        int w = getWidth();
        int h = getHeight();
        ColorModel model = getColorModel();
        
        for (Enumeration en = ics.keys(); en.hasMoreElements(); )
        {
            ImageConsumer ic = (ImageConsumer)en.nextElement();
            ic.setDimensions( w, h );
            ic.setColorModel( model );
            ic.setHints( ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME );
        }

        // One row buffer serves every row; getDataElements' return value is not kept, so each row
        // is read from this array.
        int pixels[] = new int[w];
        for (j = 0; j < h; j++)
        {
            sampleModel.getDataElements( 0, j, w, 1, pixels, null );
            setPixels( 0, j, w, 1, model, pixels, 0, w );
        }

        for (Enumeration en = ics.keys(); en.hasMoreElements(); )        
            ((ImageConsumer)en.nextElement()).imageComplete( ImageConsumer.STATICIMAGEDONE );
    }

    public void run()
    {
        try
        {
            produce();
        }
        catch (Exception x)
        {
            x.printStackTrace();
            // Consumers get IMAGEERROR in place of the normal completion signal.
            error();
        }
    }

    public void startProduction( ImageConsumer ic )
    {
        addConsumer( ic );
        // Each call starts its own thread, and that thread produces for every registered consumer,
        // not only ic.
        new Thread( this ).start();
    }

    protected GroupImage( int x, int y, int w, int h, TiffImage[] images, Rectangle[] rectangles ) throws IOException
    {
        // The color model comes from the first image, so images must hold at least one element.
        super( images[0].getColorModel(), new GroupSampleModel( x, y, w, h, images, rectangles ), null );
        sampleModel = ((GroupSampleModel)getSuperRaster().getSampleModel());
    }

    public GroupImage( int w, int h, TiffImage[] images, Rectangle[] rectangles ) throws IOException
    {
        // The public form places the group's origin at (0, 0).
        this( 0, 0, w, h, images, rectangles );
    }

    public static void main( String args[] ) throws Exception
    {
    }
}
