/*
 * Lets Java serialization carry a BufferedImage: the image field is transient, and writeObject and
 * readObject move it as a length-prefixed PNG byte block after the default fields.
 */
package elbelor.img;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/** A BufferedImage that crosses RMI: it travels as PNG bytes. */
public class SerializableBi implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient BufferedImage bi;

	public SerializableBi(BufferedImage bi) {
		this.bi = bi;
	}

	public BufferedImage getBi() {
		return bi;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// A length of -1 marks a null image, so readObject restores null without reading any
		// bytes.
		if (bi == null) {
			out.writeInt(-1);
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The PNG is buffered first because its length has to be written ahead of the bytes.
		ImageIO.write(bi, "png", png);
		out.writeInt(png.size());
		png.writeTo(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int n = in.readInt();
		bi = n < 0 ? null : ImageIO.read(new ByteArrayInputStream(in.readNBytes(n)));
	}
}
