// Stand-in for QuickTime for Java's decompression sequence, which no registry serves: JCodec's
// MPEG-4 part 2 decoder decodes each frame into the graphics world's pixels.
package quicktime.std.image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jcodec.codecs.mpeg4.MPEG4Decoder;
import org.jcodec.codecs.mpeg4.mp4.EsdsBox;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

/**
 * Always decodes with JCodec's MPEG-4 part 2 decoder, whatever the description's cType, whereas
 * QuickTime picks the codec from the description.
 */
public class DSequence
{
	QDGraphics					gGraphics;
	QDRect						gBounds;
	MPEG4Decoder				gDecoder = new MPEG4Decoder();
	byte[][]					gPlanes;

	/**
	 * The matrix, mask, flags, accuracy and codec choice carry nothing here. The decoder config
	 * (VOS and VOL) in the 'esds' extension is given to the decoder before the first frame.
	 */
	public DSequence(ImageDescription desc, QDGraphics graphics, QDRect srcRect, Object matrix, Object mask, int flags, int accuracy, CodecComponent codec)
	{
		gGraphics = graphics;
		gBounds = srcRect;
		int size = ((srcRect.getWidth() + 15) & ~15) * ((srcRect.getHeight() + 15) & ~15);
		gPlanes = new byte[][] { new byte[size], new byte[size / 4], new byte[size / 4] };

		QTHandle esds = desc.getExtension(0x65736473);	// 'esds'
		if (esds != null)
		{
			EsdsBox box = EsdsBox.newEsdsBox();
			box.parse(ByteBuffer.wrap(esds.getBytes()));
			gDecoder.decodeFrame(box.getStreamInfo(), gPlanes);
		}
	}

	/**
	 * flags is ignored here, and a failed decode throws IOException rather than QuickTime for
	 * Java's QTException.
	 */
	public void decompressFrameS(RawEncodedImage frameData, int flags) throws IOException
	{
		Picture frame = gDecoder.decodeFrame(ByteBuffer.wrap(frameData.getBytes()), gPlanes);

		if (frame == null)
			throw new IOException("mp4v frame did not decode");

		Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);

		// JCodec keeps each sample less 128. An ARGB int written little-endian is 'BGRA'.
		byte[] src = rgb.getPlaneData(0);
		RawEncodedImage pixels = gGraphics.getPixMap().getPixelData();
		ByteBuffer dest = ByteBuffer.wrap(pixels.getBytes()).order(gGraphics.getPixelFormat() == 0x42475241 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int width = Math.min(frame.getCroppedWidth(), gBounds.getWidth());
		int height = Math.min(frame.getCroppedHeight(), gBounds.getHeight());

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int s = (y * rgb.getWidth() + x) * 3;
				dest.putInt(y * pixels.getRowBytes() + x * 4, 0xFF000000 | (src[s] + 128) << 16 | (src[s + 1] + 128) << 8 | (src[s + 2] + 128));
			}
		}
	}
}
