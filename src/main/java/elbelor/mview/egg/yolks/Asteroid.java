/*
 * Moves a sprite by a fixed velocity each update and tracks a hit through the observable collusion
 * flag. Turning the flag on tints the image red and restarts a 100-update countdown, and
 * canDisapper becomes true once the flag is on and the countdown reaches zero.
 */
package elbelor.mview.egg.yolks;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

public class Asteroid extends GameObject {
	private double speedX;
	private double speedY;
	private int disappear_count;

	public BooleanProperty collusion;
	
	public Asteroid(double x, double y, double speedX, double speedY, Image image) {
		super(x, y);
		this.disappear_count = 100;
		this.collusion = new SimpleBooleanProperty(false);
		
		setImage(image);
		
		this.speedX = speedX;
		this.speedY = speedY;
		
		collusion.addListener(c -> {
			if (collusion.get()){
				this.image = applyColorFilter(this.image, Color.RED);
				this.disappear_count = 100;
			}
		});
	}
	
	@Override
	public void update() {
		this.x += this.speedX;
		this.y += this.speedY;

		if (this.disappear_count > 0)
			this.disappear_count--;
        super.update();
	}
	
	@Override
    public void draw(GraphicsContext gc) {
		super.draw(gc);
    }
	
    public boolean isOffScreen(double screenWidth, double screenHeight) {
        // The left and top limits use the negative sprite size, so a partly visible asteroid still
        // counts as on screen.
        return x < -bounds.getWidth() || x > screenWidth || y < -bounds.getHeight() || y > screenHeight;
    }

    public boolean canDisapper(){
    	if (collusion.get() && disappear_count == 0)
    		return true;
    	return false;
    }
}
