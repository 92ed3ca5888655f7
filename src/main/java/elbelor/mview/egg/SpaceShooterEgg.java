/*
 * Runs a small arcade game on a 1024 by 1024 canvas: start builds the window, loads three images
 * and starts an animation timer that calls update and then draw on each frame unless a hit pause
 * is running. Key handlers keep the shared keysPressed list that Player.move reads. Each update
 * moves the player, may spawn an Asteroid, advances and culls asteroids, then tests each one
 * against the player; a hit removes that asteroid and sets pauseUntil so frames are skipped for
 * about a second.
 */
package elbelor.mview.egg;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceShooterEgg implements Initializable {
	protected static Logger log = LoggerFactory.getLogger(SpaceShooterEgg.class);
    final int SCREEN_WIDTH = 1024;
    final int SCREEN_HEIGHT = 1024;
    
    private Image backgroundImage;
    private Image asteroidImage;
    
    /**
     * Holds each currently held key once; the pressed handler skips codes already present because
     * auto-repeat fires pressed events again while a key is held, and the released handler removes
     * that single entry.
     */
    private List<KeyCode> keysPressed = new ArrayList<>();
    private List<Asteroid> asteroids = new ArrayList<>();
    
    private Player player = new Player();
    private Random random = new Random();
	private Stage thisStage = null;
	private AnimationTimer gameloop = null;
	/** Frames before this pulse time (ns) are skipped: the pause after a hit. */
	private long pauseUntil = 0;
    
	@Override public void initialize(URL url, ResourceBundle resourceBundle) {
	}

    public void start(Stage primaryStage) {
    	thisStage = primaryStage;
        primaryStage.setTitle("Space Shooter Game");

        Canvas canvas = new Canvas(SCREEN_WIDTH, SCREEN_HEIGHT);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        
        player.setImage(new Image("/img/player.png"));
        backgroundImage = new Image("/img/space_background.png");
        asteroidImage = new Image("/img/asteroid.png");

        StackPane root = new StackPane();
        root.getChildren().add(canvas);
        Scene scene = new Scene(root, SCREEN_WIDTH, SCREEN_HEIGHT);

        scene.setOnKeyPressed(e -> {
            if (!keysPressed.contains(e.getCode())) {
                keysPressed.add(e.getCode());
            }
        });
        scene.setOnKeyReleased(e -> keysPressed.remove(e.getCode()));

        primaryStage.setScene(scene);
        primaryStage.show();

        // Frames arriving during the pause return before update, so nothing moves or redraws and
        // the last frame stays on the canvas.
        gameloop = new AnimationTimer() {
        	@Override
            public void handle(long now) {
                if (now < pauseUntil) return;
                update();
                draw(gc);
            }
        };
        gameloop.start();
        primaryStage.setOnHidden(e -> gameloop.stop());
    }
    
    private void generateNewAsteroids() {
    	// About one frame in fifty spawns an asteroid; speedX falls in [-2, 2) and speedY in [1,
    	// 5), so every asteroid drifts downward. The size factor is already within [0.5, 1.5), so
    	// the clamp leaves it as is; a draw of 0.3 scales a 100-pixel-wide image to 80 pixels.
    	if (random.nextDouble() < 0.02) {
            double x = random.nextDouble() * SCREEN_WIDTH;
            double speedX = random.nextDouble() * 4- 2;
            double speedY = random.nextDouble() * 4 + 1;
            double size = Math.min(1.5, Math.max(0.5, random.nextDouble()+0.5));
            
            BufferedImage asteroidBI = SwingFXUtils.fromFXImage(asteroidImage, null);
            asteroidBI = elbelor.img.ImgProc.resize(asteroidBI, (int)((double)asteroidBI.getWidth()*size), (int)((double)asteroidBI.getHeight()*size));
            Image curAsteroidImage = SwingFXUtils.toFXImage(asteroidBI, null);
            // Starts one scaled height above the top edge so it enters from outside the view.
            double y = -curAsteroidImage.getHeight();
            // Starting exactly at minus the height keeps isOffScreen false on the first check,
            // since it tests y strictly below that value.
            asteroids.add(new Asteroid(x, y, speedX, speedY, curAsteroidImage));
        }
    }
    
    private void checkCollusion() {
        // Check for collisions
        for (Asteroid asteroid : asteroids) {
            if (asteroid.collide(player)) {
            	asteroid.collusion.set(true);
            	// the game stands still for a second; the window stays responsive
            	pauseUntil = System.nanoTime() + 1_000_000_000L;
            }
        }
        // Hits are removed after the loop rather than inside it, because removing from the list
        // during a for-each over it would throw ConcurrentModificationException.
        asteroids.removeIf(asteroid -> asteroid.collusion.get());
    }
    
    private void update() {
        // The player moves first, then asteroids spawn, move and are dropped once off screen
        // before the collision test, so only remaining asteroids can hit.
        player.move();
        
        // Generate new asteroids randomly
        generateNewAsteroids();

        // Update asteroids
        for (Asteroid asteroid : asteroids) {
            asteroid.update();
        }
        
        // Remove off-screen asteroids
        asteroids.removeIf(asteroid -> asteroid.isOffScreen(SCREEN_WIDTH, SCREEN_HEIGHT));
        
        checkCollusion();
    }

    /**
     * The background is drawn first at the origin, covering the previous frame before the sprites
     * are painted over it.
     */
    private void draw(GraphicsContext gc) {
        // Draw background
        gc.drawImage(backgroundImage, 0, 0);

        // Draw player
        player.draw(gc);

        // Draw asteroids
        for (Asteroid asteroid : asteroids) {
            asteroid.draw(gc);
        }
    }  

    /**
     * Keeps the player's top-left position, starting at (400, 500), and a per-key step of 5
     * pixels; it reads the enclosing keysPressed list and has no screen bounds.
     */
    class Player {
	    private double playerX = 400.0;
	    private double playerY = 500.0;
	    private double playerSpeed = 5.0;
	    private Image playerImage;
	    
	    /**
	     * Stores the given image scaled to half its width and height; setImage must run before
	     * getBoundary or draw, which use the stored image.
	     */
	    public void setImage(Image img) {
	    	double size = 0.5;
    		BufferedImage playerBI = SwingFXUtils.fromFXImage(img, null);
	    	playerBI = elbelor.img.ImgProc.resize(playerBI, (int)((double)playerBI.getWidth()*size), (int)((double)playerBI.getHeight()*size));
    		Image curPlayerImage = SwingFXUtils.toFXImage(playerBI,  null);
    		this.playerImage = curPlayerImage;
	    }
	    
	    public Circle getBoundary() {
	        // Radius is a quarter of width plus height, the mean half-extent, shrunk to 80
	        // percent; a 64 by 64 image gives 32 times 0.8, so 25.6, centred on the image middle.
	        double radius = (this.playerImage.getWidth() + this.playerImage.getHeight()) / 4;
	        radius *= 0.8;
	        return new Circle(this.playerX + this.playerImage.getWidth() / 2, this.playerY + this.playerImage.getHeight() / 2, radius);
	    }
	    
	    /**
	     * Each held arrow key shifts the position by 5 pixels per frame; opposite keys cancel and
	     * two perpendicular keys move diagonally.
	     */
	    public void move() {
	        if (keysPressed.contains(KeyCode.LEFT)) {
	            playerX -= playerSpeed;
	        }
	        if (keysPressed.contains(KeyCode.RIGHT)) {
	            playerX += playerSpeed;
	        }
	        if (keysPressed.contains(KeyCode.UP)) {
	            playerY -= playerSpeed;
	        }
	        if (keysPressed.contains(KeyCode.DOWN)) {
	            playerY += playerSpeed;
	        }
	    }
	
	    public void draw(GraphicsContext gc) {
	        gc.drawImage(playerImage, playerX, playerY);
	    }
    }
	    
    class Asteroid {
        private double x;
        private double y;
        private double speedX;
        private double speedY;
        private Image image;
        public BooleanProperty collusion = new SimpleBooleanProperty(false);
        
        public Asteroid(double x, double y, double speedX, double speedY, Image image) {
            this.x = x;
            this.y = y;
            this.speedX = speedX;
            this.speedY = speedY;
            this.image = image;
        }
        
        public void update() {
            x += speedX;
            y += speedY;
        }
        
        public void draw(GraphicsContext gc) {
            gc.drawImage(image, x, y);
        }
        
        /**
         * True once the image lies entirely left of 0, starts beyond the right or bottom edge, or
         * lies more than its height above the top.
         */
        public boolean isOffScreen(double screenWidth, double screenHeight) {
            return x < -image.getWidth() || x > screenWidth || y < -image.getHeight() || y > screenHeight;
        }
        
        public Circle getBoundary() {
            double radius = (this.image.getWidth() + this.image.getHeight()) / 4;
            radius *= 0.8;
            return new Circle(this.x + this.image.getWidth() / 2, this.y + this.image.getHeight() / 2, radius);
        }
        
        /**
         * Circles overlap when the distance between centres is below the sum of radii; with radii
         * 25.6 and 20 a centre distance of 45 counts as a hit, 46 does not.
         */
        public boolean collide(Player player) {
        	if (player == null)
        		return false;
        	Circle otherSphere = player.getBoundary();
        	Circle thisSphere = this.getBoundary();
        	Point2D otherCenter = otherSphere.localToScene(otherSphere.getCenterX(), otherSphere.getCenterY());
            Point2D thisCenter = thisSphere.localToScene(thisSphere.getCenterX(), thisSphere.getCenterY());
            double dx = otherCenter.getX() - thisCenter.getX();
            double dy = otherCenter.getY() - thisCenter.getY();
            double distance = Math.sqrt(dx * dx + dy * dy);
            double minDist = otherSphere.getRadius() + thisSphere.getRadius();
            if (distance < minDist) {
                return true;
            } else {
                return false;
            }
        }
    }
}
