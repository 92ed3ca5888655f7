/*
 * Drifts a pickup sprite down by 2 pixels per update with a random sideways speed. A countdown of
 * 100 to 149 updates keeps the item straight and bouncing off the side margins. After the
 * countdown runs out, each update has a small chance, taken from GameOption, to pick a new
 * sideways speed and restart the countdown.
 */
package elbelor.mview.egg.yolks;

import java.util.Random;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

public class BoosterItem extends GameObject {
    private double speedY;
    private double speedX;
    private int straight_count;
    
    private final int SIZE = 20;
    private Random random;
	
    public BoosterItem(double startX, double startY, Image image) {
        super(startX, startY);
        this.speedY = 2.0;
        this.speedX = 0.0;
        this.straight_count = 100;
        this.random = new Random();

        setImage(image);
        
    	double speedBoosterItem = GameOption.getInstance().getBoosterItemSpeed();
        // The value is uniform in [-s/2, s/2), so with the default speed of 5 it falls between
        // -2.5 and 2.5 pixels per update.
        speedX = random.nextDouble() * speedBoosterItem - speedBoosterItem / 2;
        this.straight_count = (int)(Math.random() * 50)+100;
    }
	
    @Override
    public void update() {
        y += speedY;
        x += speedX;
        
        // Start changing direction or not when going straight is finished
        if (this.straight_count > 0){
        	// Bouncing algorithm for item
        	this.straight_count--;
        	// Reflection only happens while the countdown is positive: x outside 20..1004 flips
        	// the sideways direction.
        	if (x < SIZE || x > GameOption.SCREEN_WIDTH - SIZE){
        		speedX = -speedX;
        	}
        } else {
        	if (Math.random() < GameOption.getInstance().getBoosterItemOccur()){
            	double speedBoosterItem = GameOption.getInstance().getBoosterItemSpeed();
                speedX = random.nextDouble() * speedBoosterItem - speedBoosterItem / 2;
                this.straight_count = (int)(Math.random() * 50)+100;
        	}
        }
        super.update();
    }
    
    @Override
    public void draw(GraphicsContext gc) {
    	super.draw(gc);
    }
    
    public boolean isOffScreen(double screenHeight) {
        return (y > screenHeight);
    }
}
