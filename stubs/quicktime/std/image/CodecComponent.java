// Stand-in for QuickTime for Java's codec choice, which no registry serves: the one decoder here
// is JCodec's, so the choice carries nothing.
package quicktime.std.image;

public class CodecComponent
{
	public static final CodecComponent	bestSpeedCodec = new CodecComponent();
}
