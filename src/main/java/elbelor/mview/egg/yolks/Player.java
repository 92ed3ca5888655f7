/*
 * Controls the player's sprite from the set of pressed arrow keys and manages two timed states,
 * boost and collusion, each showing its own image. All three images are stored at half size, and
 * setImage must run before update. If the booster or collusion image is unset, activating keeps
 * the current image because the base setImage skips null. Each update first ends any state whose
 * time has passed, then moves and clamps the sprite, then rebuilds its bounds.
 */
package elbelor.mview.egg.yolks;

import java.awt.image.BufferedImage;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;

import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Player extends GameObject {
	// slf4j logger
	protected static Logger log = LoggerFactory.getLogger(Player.class);

	private double playerSpeed = 5.0;
	private Image player_image;
	private Image booster_image;
	private Image collusion_image;

	private long boostStartTime = 0;
	private double speedMultiplier = 1.0;
	
	private long collusionStartTime = 0;
		
	public Player() {
		super(400, 500);
	}
	
	@Override
	public void setImage(Image img) {
		// The image is halved in each direction, so a 200x160 image becomes 100x80, and the bounds
		// follow the scaled image.
		double size = 0.5;
        BufferedImage playerBI = SwingFXUtils.fromFXImage(img, null);
        playerBI = ImgProc.resize(playerBI, (int)(playerBI.getWidth() * size), (int)(playerBI.getHeight() * size));
        player_image = SwingFXUtils.toFXImage(playerBI, null);
            
    	super.setImage(player_image);
	}
	
	public void setBoosterItemImage(Image img) {
		double size = 0.5;
	    BufferedImage playerBI = SwingFXUtils.fromFXImage(img, null);
	    playerBI = ImgProc.resize(playerBI, (int)(playerBI.getWidth() * size), (int)(playerBI.getHeight() * size));
	    booster_image = SwingFXUtils.toFXImage(playerBI, null);
	}
	
	public void setCollusionImage(Image img) {
		double size = 0.5;
	    BufferedImage playerBI = SwingFXUtils.fromFXImage(img, null);
	    playerBI = ImgProc.resize(playerBI, (int)(playerBI.getWidth() * size), (int)(playerBI.getHeight() * size));
	    collusion_image = SwingFXUtils.toFXImage(playerBI, null);
	}
	
	public double getShootX() {
        return x + bounds.getWidth() / 2;
    }
    
    public double getShootY() {
        return y + bounds.getHeight() / 2;
    }
	
	@Override
	public void update(List<KeyCode> keysPressed) {
		if (this.isBoosted()) {
            // Wall-clock time, not frame count, decides expiry: a boost ends on the first update
            // more than 5000 ms after activation.
            long currentTime = System.currentTimeMillis();
            if (currentTime - boostStartTime > GameOption.BOOST_DURATION) {
                deactivateBooster();
            }
        }

		if (this.isCollusion()) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - collusionStartTime > GameOption.COLLUSION_DURATION) {
                deactivateCollusion();
            }
        }
        move(keysPressed);
        super.update();
	}
	
	private void move(List<KeyCode> keysPressed) {
		if (keysPressed.contains(KeyCode.LEFT)) {
            // Speed is 5 pixels per update, or 10 while boosted; diagonal keys move on both axes.
            x -= playerSpeed * speedMultiplier;
        }
        if (keysPressed.contains(KeyCode.RIGHT)) {
            x += playerSpeed * speedMultiplier;
        }
        if (keysPressed.contains(KeyCode.UP)) {
            y -= playerSpeed * speedMultiplier;
        }
        if (keysPressed.contains(KeyCode.DOWN)) {
            y += playerSpeed * speedMultiplier;
        }
	
        // Keep character in screen
        if (x < 0) x = 0;
        // x stays in 0..SCREEN_WIDTH minus the sprite width, so the whole sprite remains visible
        // horizontally.
        if (x > GameOption.SCREEN_WIDTH - bounds.getWidth()) x = GameOption.SCREEN_WIDTH - bounds.getWidth();
        // The vertical clamps apply in order, so the top limit is the larger of the sprite height
        // and the 100-pixel dashboard; with a 60-pixel-tall sprite, y stays in 100..834.
        if (y < bounds.getHeight()) y= bounds.getHeight();
        if (y < GameOption.TOP_DASHBOARD_HEIGHT) y = GameOption.TOP_DASHBOARD_HEIGHT;
        if (y > GameOption.SCREEN_HEIGHT - bounds.getHeight() - GameOption.BOTTOM_HEIGHT) y = GameOption.SCREEN_HEIGHT - bounds.getHeight() - GameOption.BOTTOM_HEIGHT;
	}
	
    @Override
    public void draw(GraphicsContext gc) {
    	super.draw(gc);
    }
    
    public boolean isBoosted() {
        // A start time of 0 means off, which is why deactivation resets it to 0.
        if (boostStartTime > 0){
            return true;
        }
        return false;
    }
    
    public void activateBooster() {
        boostStartTime = System.currentTimeMillis();
        this.setSpeedMultiplier(2);
    	// Boost and collusion share the one displayed image, so whichever activate or deactivate
    	// call ran last decides it; ending a boost during collusion shows the normal image.
    	super.setImage(booster_image);
    }
    
    private void deactivateBooster() {
        boostStartTime = 0;
        this.setSpeedMultiplier(1.0);
    	super.setImage(player_image);    
    }
    
    public boolean isCollusion() {
        if (collusionStartTime > 0){
            return true;
        }
        return false;
    }

    public void activateCollusion() {
        collusionStartTime = System.currentTimeMillis();
    	super.setImage(collusion_image);
    }
    
    private void deactivateCollusion() {
        collusionStartTime = 0;
    	super.setImage(player_image);    
    }
    
    public void setSpeedMultiplier(double multiplier) {
        speedMultiplier = multiplier;
    }
}
