import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the images that share one palette. The palette file holds a whole PNG PLTE chunk (length,
 * type, colours, CRC); each image is an indexed-colour PNG stored without its PLTE chunk, which
 * load() puts back right after the signature and the IHDR chunk.
 */
public final class ImageLoader
{
	private byte[] palette;

	public ImageLoader(String paletteName)
	{
		palette = read(paletteName);
	}

	public final Image load(String name)
	{
		byte[] image = read(name);
		// The PLTE chunk brings its own length and CRC, so it fits between IHDR and the next chunk
		// and no other byte of the image changes.
		byte[] png = new byte[image.length + palette.length];
		// 8 bytes of signature and 25 of IHDR chunk come before the palette
		System.arraycopy(image, 0, png, 0, 33);
		System.arraycopy(palette, 0, png, 33, palette.length);
		System.arraycopy(image, 33, png, 33 + palette.length, image.length - 33);
		return Image.createImage(png, 0, png.length);
	}

	private byte[] read(String name)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			InputStream in = getClass().getResourceAsStream(name);
			byte[] buffer = new byte[512];
			int count;
			while((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
			in.close();
		}
		catch (IOException e)
		{
			System.out.println("imageload(): " + e);
		}
		// After an IOException this holds only the bytes read before it, possibly none, and load()
		// then fails copying the 33 header bytes.
		return bytes.toByteArray();
	}
}
