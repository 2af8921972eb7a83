/*
 * Serves pixel requests for a TIFF image by decoding the tiles or strips that cover the requested
 * area and copying the overlapping parts into a caller's int array. getDataElements clips the
 * request to the image, then walks it block by block, left to right and top to bottom. For each
 * step it picks one of four loaders by planar configuration and by whether the file is tiled; the
 * loader returns a decoded block and sets that block's bounds. Loaders read through the
 * RandomAccessFile opened at construction, turn each value into an RGB int through the header's
 * color model, and store the block in the header's pixelsCache for later requests. xOffset and
 * yOffset shift every request into image coordinates, and the band accessors extract channel
 * values from the packed ints.
 */
package FI.zentebex.image;

import FI.zentebex.common.Support;

import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.ImagingOpException;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * SampleModel that reads the pixels of a TIFF file on demand, one tile or strip at a time, and keeps the decoded
 * tiles and strips in the pixel cache of the image header. Both contiguous and separate planar configurations are
 * supported. Every band has 8 bits.
 */

public class TiffSampleModel extends SampleModel
{
    /**
     * Source of the header (layout, cache, color model) and of the readTile, readStrip,
     * putSeparate and putContig decoding calls; models made by createCompatibleSampleModel share
     * the same image.
     */
    TiffImage image;
    /**
     * Opened by setFile; stays null when the image or its header is null, and is closed in
     * finalize.
     */
    RandomAccessFile raf=null;
    /**
     * Added to every requested x and y in getDataElements and handed on to derived models, so a
     * model can serve an area that starts inside the image.
     */
    int xOffset = 0,yOffset = 0;
    TiffSampleModel(int xOffset,int yOffset,int imagewidth,int imagelength,TiffImage tiffImage) throws IOException
    {
        // Three bands in TYPE_INT; each data element is one packed int per pixel.
        super(DataBuffer.TYPE_INT,imagewidth,imagelength,3);
        this.xOffset=xOffset;
        this.yOffset=yOffset;
        image = tiffImage;
        // The file is opened right away, so construction fails with IOException if it cannot be
        // read.
        setFile();
    }
    TiffSampleModel(int imagewidth,int imagelength,TiffImage tiffImage) throws IOException
    { this(0,0,imagewidth,imagelength,tiffImage); }
    void setFile() throws IOException
    {  
    	if (image == null || image.header == null) {
    		return;
    	}
    	
    	raf=new RandomAccessFile(image.header.fileName,"r");
    }
    @Override
    public int getNumDataElements() { return 1; }
    @Override
    public Object getDataElements(int x, int y, Object o, DataBuffer dataBuffer)
    {
        // A single pixel is served as a 1x1 area through the general path.
        return getDataElements(x,y,1,1,o,dataBuffer);
    }
    
	/**
	 * Every loader calls this before dividing by the tile or strip size, so zero sizes fail here
	 * and not as arithmetic errors. For example, a 65536x65536 tile gives a product of 4294967296,
	 * above Integer.MAX_VALUE, and is rejected. rowsperstrip is checked only for strips.
	 */
	private void checkLayout(boolean tiled) throws IOException {
        if (image.header.tilewidth <= 0 || image.header.tilelength <= 0 || image.header.size < 0
                || (long)image.header.tilewidth*image.header.tilelength > Integer.MAX_VALUE
                || (!tiled && image.header.rowsperstrip <= 0)) {
            throw new IOException("Invalid TIFF tile or strip layout");
        }
    }

	int[] getTileSeparate(int x, int y, Rectangle rectangle) throws IOException {
        checkLayout(true);
        // Key is tile row times tiles per row plus tile column. With 256x256 tiles and 4 tiles per
        // row, x=600 and y=300 give row 1 and column 2, so key 6.
        Long key=new Long((long)(y/image.header.tilelength)*image.getNumXTiles()+x/image.header.tilewidth);
        // Bounds are snapped down to the tile grid and set before the cache lookup, so the caller
        // gets them on a cache hit too; width and height stay the full tile size even at the image
        // edge.
        rectangle.setBounds(x - x%image.header.tilewidth,y - y%image.header.tilelength,image.header.tilewidth,image.header.tilelength);
        int pixel[]=image.header.pixelsCache.get(key);
        // A cache hit returns the stored array itself, already converted to RGB.
        if(pixel != null) {
        	return(pixel);
        }
        byte[] tile=new byte[image.header.size];                                    
        pixel=new int[image.header.tilelength*image.header.tilewidth]; 
        int xTileStart=x - x%image.header.tilewidth;
        int    yTileStart;
        // Orientation 1 uses the row as is; any other value mirrors it. For example, imagelength
        // 1000 and rectangle.y 256 give 743.
        if(image.header.orientation == 1) {
            yTileStart=rectangle.y;
        } else { 
            yTileStart=image.header.imagelength - 1 - rectangle.y;
        }
        int w, h;                                        
        // Clips the last tile row to the image. With imagelength 1000, tilelength 256 and
        // yTileStart 768, h is 232.
        if (yTileStart+image.header.tilelength > image.header.imagelength) {
        	h = image.header.imagelength - yTileStart;
        } else {
        	h = image.header.tilelength;
        }
        if (xTileStart + image.header.tilewidth > image.header.imagewidth) {
        	w = image.header.imagewidth - xTileStart;
        } else {
        	w = image.header.tilewidth;
        }
        // One read per band plane; indexSample<<3 yields 0, 8 and 16, one 8-bit position per band,
        // and these are passed to putSeparate.
        for(int indexSample=0;indexSample < 3; indexSample++)
        { 
            // The same tile buffer is reused for each plane.
            image.readTile(raf, xTileStart, yTileStart, 0, indexSample, tile);               
            image.putSeparate(tile,pixel,w,h,indexSample<<3);
        }
        for(int index=0;index<pixel.length;index++)
        {
            // Conversion runs once, after all bands are merged, so only converted values reach the
            // cache.
            pixel[index]=image.header.colorModel.getRGB(pixel[index]);
        }
        image.header.pixelsCache.put(key,pixel);
        return(pixel);
    }    
	int[] getStripSeparate(int x,int y,Rectangle rectangle) throws IOException   
	{                                      
	    checkLayout(false);
	    // Strip key is y divided by rowsperstrip. With rowsperstrip 16, y=70 gives key 4 and
	    // bounds starting at row 64 across the full image width.
	    Integer key=new Integer(y/image.header.rowsperstrip);
	    rectangle.setBounds(0,y - y%image.header.rowsperstrip,image.header.imagewidth,image.header.rowsperstrip);
	    int pixel[]=image.header.pixelsCache.get(key);
	    if(pixel != null)
	    { return(pixel); }
	    byte[] tile=new byte[image.header.size];                                    
	    pixel=new int[image.header.tilelength*image.header.tilewidth];
	    int yTileStart;
	    if(image.header.orientation == 1)
	    { yTileStart=rectangle.y; }            
	    else
	    { yTileStart=image.header.imagelength - 1 - rectangle.y; }
	    int h;
	    if(yTileStart+image.header.rowsperstrip > image.header.imagelength)
	    { h=image.header.imagelength - yTileStart; }
	    else
	    { h=image.header.rowsperstrip; }
	    for(int indexSample=0;indexSample < 3; indexSample++)
	    { 
	        // A strip always spans the full width, so readStrip takes only the start row and the
	        // band, and putSeparate gets imagewidth as the width.
	        image.readStrip(raf,yTileStart,indexSample,tile);               
	        image.putSeparate(tile,pixel,image.header.imagewidth,h,indexSample<<3);
	    }
	    for(int index=0;index<pixel.length;index++)
	    {
	        pixel[index]=image.header.colorModel.getRGB(pixel[index]);
	    }
	    image.header.pixelsCache.put(key,pixel);
	    return(pixel);
	}
	int[] getTileContig(int x,int y,Rectangle rectangle) throws IOException
    {
        checkLayout(true);
        // Same tile key and bounds as the separate case.
        Long key=new Long((long)(y/image.header.tilelength)*image.getNumXTiles()+x/image.header.tilewidth);
        rectangle.setBounds(x - x%image.header.tilewidth,y - y%image.header.tilelength,image.header.tilewidth,image.header.tilelength);
        int pixel[]=image.header.pixelsCache.get(key);
        if(pixel != null)
        { return(pixel); }                            
        byte[] tile=new byte[image.header.size];                                    
        pixel=new int[image.header.tilelength*image.header.tilewidth];
        int xTileStart=x - x%image.header.tilewidth;
        int    yTileStart;
        if(image.header.orientation == 1)
        { yTileStart=rectangle.y; }            
        else
        { yTileStart=image.header.imagelength - 1 - rectangle.y; }
        int w, h;
        if(yTileStart+image.header.tilelength > image.header.imagelength)
        { h=image.header.imagelength - yTileStart; }
        else
        { h=image.header.tilelength; }
        if(xTileStart+image.header.tilewidth > image.header.imagewidth)
        { w=image.header.imagewidth - xTileStart; }
        else
        { w=image.header.tilewidth; }
        // Contiguous data holds all samples in one block, so a single read with band 0 is unpacked
        // by putContig.
        image.readTile(raf,xTileStart,yTileStart,0,0,tile);               
        image.putContig(tile,pixel,w,h);
        for(int index=0;index<pixel.length;index++)
        {
            pixel[index]=image.header.colorModel.getRGB(pixel[index]);
        }
        image.header.pixelsCache.put(key,pixel);
        return(pixel);
    }
    int[] getStripContig(int x,int y,Rectangle rectangle) throws IOException
    {                                      
        // Same strip key and bounds rule as getStripSeparate.
        checkLayout(false);
        Integer key=new Integer(y/image.header.rowsperstrip);
        rectangle.setBounds(0,y - y%image.header.rowsperstrip,image.header.imagewidth,image.header.rowsperstrip);
        int pixel[]=image.header.pixelsCache.get(key);
        if(pixel != null)
        { return(pixel); }                            
        byte[] tile=new byte[image.header.size];                                    
        pixel=new int[image.header.tilelength*image.header.tilewidth];  
        int yTileStart;
        if(image.header.orientation == 1)
        { yTileStart=rectangle.y; }            
        else
        { yTileStart=image.header.imagelength - 1 - rectangle.y; }            
        int h;                                        
        if(yTileStart+image.header.rowsperstrip > image.header.imagelength)
        { h=image.header.imagelength - yTileStart; }
        else
        { h=image.header.rowsperstrip; }
        // One read per strip; its width is the image width.
        image.readStrip(raf,yTileStart,0,tile);               
        image.putContig(tile,pixel,image.header.imagewidth,h);
        for(int index=0;index<pixel.length;index++)
        {
            pixel[index]=image.header.colorModel.getRGB(pixel[index]);
        }
        image.header.pixelsCache.put(key,pixel);
        return(pixel);
    }
    @Override
    public Object getDataElements(int x,int y,int w,int h,Object pixels,DataBuffer buffer)
    {
        return getDataElements(x,y,w,h,pixels,w,h,0,buffer);
    }
    /**
     * stride, height and offset describe the destination array: pixel (x,y) of the request lands
     * at offset + y*stride + x. When pixels is null, an array of stride*height is allocated.
     */
    public Object getDataElements(int x,int y,int w,int h,Object pixels,int stride,int height,int offset,DataBuffer dataBuffer)   
    {
        Rectangle rectangle=new Rectangle(xOffset+x,yOffset+y,w,h);
        // requested area clipped to the image
        Rectangle bounds=new Rectangle(xOffset,yOffset,image.header.imagewidth-xOffset,image.header.imagelength-yOffset).intersection(rectangle);
        // xEnd and yEnd are inclusive; an empty intersection makes them smaller than the starts,
        // so no loop runs and the array is returned untouched.
        int xStart=bounds.x, yStart=bounds.y;
        int xEnd=bounds.x+bounds.width-1, yEnd=bounds.y+bounds.height-1;
        if(pixels == null)
        { pixels=new int[stride*height]; }
        // Reused by every pass; each loader overwrites it with the bounds of the block it returns.
        Rectangle tiledRectangle=new Rectangle();
        // IOExceptions from the loaders are rethrown as unchecked ImagingOpException with the
        // stack trace text, since these SampleModel methods declare no checked exceptions.
        try
        {
            // each pass copies the part of one cached tile or strip that lies within the requested area
            if(image.header.planarconfig == 2 && image.header.samplesperpixel-image.header.extrasamples > 1)
            {
                // Separate planes are used only when planarconfig is 2 and more than one sample
                // remains after extra samples; otherwise, including single-sample images, the
                // contiguous loaders below serve the request.
                if(image.header.istiled)
                {
                    while(xStart <= xEnd && yStart <=yEnd)
                    {
                        int[] pixelsT=getTileSeparate(xStart,yStart,tiledRectangle);      
                        Rectangle r=rectangle.intersection(tiledRectangle);       
                        // Destination index of the overlap's top-left pixel. A request at (100,50)
                        // overlapping a tile from x=256 gives offset + 156.
                        int pos=offset+(r.y-rectangle.y)*stride+(r.x-rectangle.x);
                        // Source index inside the tile, row-major with tilewidth per row. For a
                        // tile at (256,0) and an overlap at (256,50), this is 50*256 = 12800.
                        int indexTTC=(r.y-tiledRectangle.y)*image.header.tilewidth+r.x-tiledRectangle.x;
                        // The bound is the tile index of the overlap's last pixel; each pass
                        // copies r.width values and steps one tile row, while pos steps one
                        // stride.
                        for(;indexTTC<=(r.y+r.height-tiledRectangle.y-1)*image.header.tilewidth+r.x+r.width-tiledRectangle.x-1;indexTTC+=image.header.tilewidth)
                        {
                            int from=indexTTC;
                            for(int to=pos;from<=indexTTC+r.width-1;)
                            {
                                ((int[])pixels)[to++]=pixelsT[from++];
                            }
                            pos+=stride;
                        }
                        // Moves to the next tile to the right; once past xEnd, returns to the
                        // clipped left edge and moves down to the next tile row.
                        if((xStart=tiledRectangle.x+tiledRectangle.width) > xEnd)
                        { xStart=bounds.x; yStart=tiledRectangle.y+tiledRectangle.height; }
                    }
                }
                else
                {
                    while(xStart <= xEnd && yStart <=yEnd)
                    {
                        int[] pixelsT=getStripSeparate(xStart,yStart,tiledRectangle);       
                        Rectangle r=rectangle.intersection(tiledRectangle);     
                        int pos=offset+(r.y-rectangle.y)*stride+(r.x-rectangle.x);
                        // Strip rows are imagewidth wide, so that is the source row length here.
                        int indexTTC=(r.y-tiledRectangle.y)*image.header.imagewidth+r.x-tiledRectangle.x;
                        for(;indexTTC<=(r.y+r.height-tiledRectangle.y-1)*image.header.imagewidth+r.x+r.width-tiledRectangle.x-1;indexTTC+=image.header.imagewidth)
                        {
                            int from=indexTTC;                        
                            for(int to=pos;from<=indexTTC+r.width-1;) 
                            {
                                ((int[])pixels)[to++]=pixelsT[from++];
                            }
                            pos+=stride;
                        }
                        // A strip covers the full width, so xStart passes xEnd on every pass and
                        // the walk moves to the next strip.
                        if((xStart=tiledRectangle.x+tiledRectangle.width) > xEnd)
                        { xStart=bounds.x; yStart=tiledRectangle.y+tiledRectangle.height; }
                    }
                }
            }
            else
            { 
                if(image.header.istiled)
                {
                    while(xStart <= xEnd && yStart <=yEnd)
                    {
                        // Same copy as the separate tiled branch, fed by the contiguous loader.
                        int[] pixelsT=getTileContig(xStart,yStart,tiledRectangle);
                        Rectangle r=rectangle.intersection(tiledRectangle);      
                        int pos=offset+(r.y-rectangle.y)*stride+(r.x-rectangle.x);
                        int indexTTC=(r.y-tiledRectangle.y)*image.header.tilewidth+r.x-tiledRectangle.x;
                        for(;indexTTC<=(r.y+r.height-tiledRectangle.y-1)*image.header.tilewidth+r.x+r.width-tiledRectangle.x-1;indexTTC+=image.header.tilewidth)
                        {
                            int from=indexTTC;
                            for(int to=pos;from<=indexTTC+r.width-1;)
                            {
                                ((int[])pixels)[to++]=pixelsT[from++];
                            }
                            pos+=stride;
                        }
                        if((xStart=tiledRectangle.x+tiledRectangle.width) > xEnd)
                        { xStart=bounds.x; yStart=tiledRectangle.y+tiledRectangle.height; }
                    }
                }
                else
                {
                    while(xStart <= xEnd && yStart <=yEnd)
                    {
                        // Same copy as the separate strip branch, fed by the contiguous loader.
                        int[] pixelsT=getStripContig(xStart,yStart,tiledRectangle);       
                        Rectangle r=rectangle.intersection(tiledRectangle);       
                        int pos=offset+(r.y-rectangle.y)*stride+(r.x-rectangle.x);
                        int indexTTC=(r.y-tiledRectangle.y)*image.header.imagewidth+r.x-tiledRectangle.x;
                        for(;indexTTC<=(r.y+r.height-tiledRectangle.y-1)*image.header.imagewidth+r.x+r.width-tiledRectangle.x-1;indexTTC+=image.header.imagewidth)
                        {
                            int from=indexTTC;
                            for(int to=pos;from<=indexTTC+r.width-1;)
                            {
                                ((int[])pixels)[to++]=pixelsT[from++];
                            }
                            pos+=stride;
                        }
                        if((xStart=tiledRectangle.x+tiledRectangle.width) > xEnd)
                        { xStart=bounds.x; yStart=tiledRectangle.y+tiledRectangle.height; }
                    }
                }
            }
        }
        catch(IOException e)
        { throw new ImagingOpException(Support.stackTrace(e)); }
        return(pixels);
    }
    @Override
    public void setDataElements(int x,int y,Object pixels,DataBuffer buffer)
    {
        // Delegates as a 1x1 area.
        setDataElements(x,y,1,1,pixels,buffer);
    }
    @Override
    public void setDataElements(int x,int y,int w,int h,Object pixels,DataBuffer buffer)
    {
        // Uses w and h as stride and height with offset 0.
        setDataElements(x,y,w,h,pixels,w,h,0,buffer);
    }
    public void setDataElements(int x,int y,int w,int h,Object pixels,int stride,int height,int offset,DataBuffer buffer)
    {}
    @Override
    public int getSample(int x,int y,int sample, DataBuffer buffer)
    {
        // A one-element array that getSamples fills with the chosen band of the single pixel.
        int pixels[]=new int[1];
        getSamples(x,y,1,1,sample,pixels,buffer);
        return(pixels[0]);
    }
    @Override
    public int[] getSamples(int x,int y,int w,int h,int band,int[] pixels, DataBuffer buffer)
    {
        // data and pixels are the same array, so each packed value is replaced in place by its
        // band component; bands 0 to 3 map to red, green, blue and alpha of
        // TiffImage.tiffColorModel, and any other band leaves the values unchanged.
        int[] data=pixels=(int[])getDataElements(x,y,w,h,pixels,buffer);
        for(int i=0;i<data.length;i++)
        {
            switch(band)
            {
                case 0: pixels[i]=TiffImage.tiffColorModel.getRed(data[i]); break;
                case 1: pixels[i]=TiffImage.tiffColorModel.getGreen(data[i]); break;
                case 2: pixels[i]=TiffImage.tiffColorModel.getBlue(data[i]); break;
                case 3: pixels[i]=TiffImage.tiffColorModel.getAlpha(data[i]); break;
            }
        }
        return(data);
    }
    @Override
    public void setSample(int x,int y,int band,int sample,DataBuffer buffer)
    {
        // Wraps the value in a one-element array for setSamples.
        setSamples(x,y,1,1,band,new int[]{sample},buffer);
    }
    @Override
    public void setSamples(int x,int y,int width,int height,int band,int[] pixels,DataBuffer buffer)
    {}
    @Override
    public SampleModel createCompatibleSampleModel(int width,int height)
    {
        // The new model shares the image and its cache but opens its own file handle through
        // setFile.
        try
        { return(new TiffSampleModel(xOffset,yOffset,width,height,this.image)); }
        catch(IOException e)
        { throw new ImagingOpException(Support.stackTrace(e)); }
    }
    @Override
    public SampleModel createSubsetSampleModel(int[] bands)
    {
        // Keeps this model's width and height and the same three bands.
        try
        { return(new TiffSampleModel(xOffset,yOffset,this.width,this.height,this.image)); }
        catch(IOException e)
        { throw new ImagingOpException(Support.stackTrace(e)); }
    }
    
    @Override
    public DataBuffer createDataBuffer()
    { return(new TiffDataBuffer(this)); }
    
    @Override
    public int[] getSampleSize()
    { return(new int[]{8,8,8}); }
    @Override
    public int getSampleSize(int band)
    { return(8); }                 
    /**
     * Writes the SampleModel width field directly, with no check against the image size.
     */
    public void setWidth(int width)
    { this.width = width; }
    public void setHeight(int height)
    { this.height = height; }
    @Override
    public void finalize() throws IOException
    {
        // Closes this model's file handle when the garbage collector finalizes it.
        if(raf != null)
        { raf.close(); }
    }
}
