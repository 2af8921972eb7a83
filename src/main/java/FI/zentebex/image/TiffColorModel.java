/*
 * 24-bit direct color model with red, green and blue in bits 16-23, 8-15 and 0-7; it accepts any
 * raster but only TiffSampleModel sample models.
 */
package FI.zentebex.image;

import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiffColorModel extends DirectColorModel
{
    public TiffColorModel()
    {
        super( 24, 0x00ff0000, 0x0000ff00, 0x000000ff );
    }

    public final boolean isCompatibleRaster( Raster raster )
    {
        return true;
    }

    public final boolean isCompatibleSampleModel( SampleModel model )
    {
        return model instanceof TiffSampleModel;
    }
}
