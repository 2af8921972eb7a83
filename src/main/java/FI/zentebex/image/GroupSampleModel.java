/*
 * Sample model that reads pixels from a group of TiffImage objects; rectangles[i] gives where
 * images[i] sits in a shared coordinate space. A read request is shifted by this model's offset
 * and intersected with each rectangle in turn. The overlapping part is read from that image's own
 * sample model into the matching place in the output array. Where rectangles overlap, later images
 * overwrite earlier ones. Writes are ignored, and derived models keep the same images and
 * rectangles.
 */
package FI.zentebex.image;

import FI.zentebex.common.Support;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.ImagingOpException;
import java.awt.image.SampleModel;
import java.io.IOException;

public class GroupSampleModel extends TiffSampleModel
{
    TiffImage[] images = null;
    Rectangle[] rectangles = null;

    GroupSampleModel( int x, int y, int w, int h, TiffImage[] images, Rectangle[] rectangles ) throws IOException
    {
        super( x, y, w, h, null );
        this.images = images;
        this.rectangles = rectangles;
    }

    public Object getDataElements( int x, int y, int w, int h, Object output, int scan, int height, int offset, DataBuffer buffer )
    {
        // The request in group coordinates.
        Rectangle rr = new Rectangle( xOffset + x, yOffset + y, w, h );
        
        if (output == null)
            output = new int[height * scan];
        
        for (int i = 0; i < images.length; i++)
        {
        	TiffImage image = images[i];
        	Rectangle r = rectangles[i];
            r = r.intersection( rr );
            
            // Rectangle.intersection yields a non-positive width or height when the two do not
            // overlap, so such images are skipped.
            if (r.width <= 0 || r.height <= 0)
                continue;
            
            // Reads in image-local coordinates and writes at the matching place in the output; for
            // rectangles[i] = (100, 0, 50, 50) and rr = (90, 10, 40, 5), the overlap (100, 10, 30,
            // 5) is read from image position (0, 10) and written from offset + 10.
            image.sampleModel.getDataElements( r.x - rectangles[i].x, r.y - rectangles[i].y, r.width, r.height,
                    output, scan, height, offset + (r.y - rr.y) * scan + r.x - rr.x, buffer );
        }

        return output;
    }

    public void setDataElements( int x, int y, int w, int h, Object input, int scan, int numBands, int offset, DataBuffer unused )
    {
    }
    
    public SampleModel createCompatibleSampleModel( int w, int h )
    {
        try
        {
            return new GroupSampleModel( xOffset, yOffset, w, h, images, rectangles );
        }
        catch (IOException e)
        {
            throw new ImagingOpException( Support.stackTrace( e ) );
        }
    }

    public SampleModel createSubsetSampleModel( int[] bands )
    {
        // The bands argument is not used; the result covers the same area as this model.
        try
        {
            return new GroupSampleModel( xOffset, yOffset, width, height, images, rectangles );
        }
        catch (IOException e)
        {
            throw new ImagingOpException( Support.stackTrace( e ) );
        }
    }
}
