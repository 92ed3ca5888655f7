/*
 * Base sprite holding a top-left position, an image and a bounding box exposed through getBounds.
 * Both setImage and update rebuild the box from the current position and image size, so subclasses
 * change x and y first and call update last. Update needs an image already set.
 */
package elbelor.mview.egg.yolks;

import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;

public class GameObject {
	protected double x;
	protected double y;

	protected Image image;
	protected BoundingBox bounds;

	public GameObject(double x, double y) {
        this.x = x;
        this.y = y;
    }
	
	public void setImage(Image img) {
    	// A null image is ignored, leaving the previous image and box in place.
    	if (img == null) return;

    	image = img;
    	bounds = new BoundingBox(x, y, image.getWidth(), image.getHeight());
    }

    public Bounds getBounds() {
        return bounds;
    }
    
    public void update(List<KeyCode> keysPressed) {
    	// Key input is ignored by default; Player overrides this to move.
    	update();
    }
    
    public void update() {
        bounds = new BoundingBox(x, y, image.getWidth(), image.getHeight());
    }
    
    public void draw(GraphicsContext gc) {
    	gc.drawImage(image, x, y);
    }
    
    public static Image applyColorFilter(Image image, Color filterColor) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();

        WritableImage redFilteredImage = new WritableImage(width, height);
        PixelReader pixelReader = image.getPixelReader();
        PixelWriter pixelWriter = redFilteredImage.getPixelWriter();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Color color = pixelReader.getColor(x, y);
                // Each channel is multiplied by the filter's channel and the opacity is kept: with
                // RED, a pixel (0.8, 0.6, 0.4) becomes (0.8, 0, 0).
                Color applyColor = new Color(
                		color.getRed() * filterColor.getRed(),
                		color.getGreen() * filterColor.getGreen(),
                		color.getBlue() * filterColor.getBlue(),
                    color.getOpacity()
                );
                pixelWriter.setColor(x, y, applyColor);
            }
        }

        return redFilteredImage;
    }
}
