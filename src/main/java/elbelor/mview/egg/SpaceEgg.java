/*
 * Runs a JavaFX space shooter. start builds a canvas scene, records which keys are held, and
 * starts an AnimationTimer. On each pulse the timer calls an update method and then a draw method,
 * chosen by gameMode (intro, play or over). Play frames spawn asteroids and booster items at
 * random, move the player, bullets, items and asteroids, and then test collisions through a
 * quadtree that is rebuilt every frame. A player hit pauses the loop for half a second and may
 * switch to over. SPACE moves from over to intro, and from intro to a fresh game; score and
 * game-over state are kept in the GameOption singleton.
 */
package elbelor.mview.egg;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import elbelor.img.ImgProc;
import elbelor.mview.egg.yolks.Asteroid;
import elbelor.mview.egg.yolks.BoosterItem;
import elbelor.mview.egg.yolks.Bullet;
import elbelor.mview.egg.yolks.Dashboard;
import elbelor.mview.egg.yolks.GameObject;
import elbelor.mview.egg.yolks.GameOption;
import elbelor.mview.egg.yolks.Player;
import elbelor.mview.egg.yolks.Quadtree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceEgg implements Initializable {
	protected static Logger log = LoggerFactory.getLogger(SpaceEgg.class);
	private Image backgroundImage;
	private Image asteroidImage;
	private Image bulletImage;
	private Image boosterItemImage;

	/**
	 * Holds the keys currently down, with no duplicates: the press handler adds a code only if it
	 * is absent, and the release handler removes it. Mode switches clear the list so a held SPACE
	 * does not carry into the next mode.
	 */
	private List<KeyCode> keysPressed = new ArrayList<>();

	// 대쉬보드
	private Dashboard dashboard = new Dashboard();

	private Random random = new Random();

	/**
	 * Created and started in start, and stopped when the stage is hidden.
	 */
	private AnimationTimer gameloop = null;
	/** Frames before this pulse time (ns) are skipped: the pause after a hit. */
	private long pauseUntil = 0;
	/**
	 * Picks which update/draw pair the loop runs; the game begins in intro.
	 */
	private GameOption.GAME_MODE gameMode = GameOption.GAME_MODE.intro;
	/**
	 * Built in start over the whole screen, then cleared and refilled in checkCollusion, so it
	 * holds only the current frame's objects.
	 */
	private Quadtree quadtree;

	// 플레이어
	private Player player = new Player();

	// 운석 리스트
	private List<Asteroid> asteroids = new ArrayList<>();

	// 총알 리스트
	private List<Bullet> bullets = new ArrayList<>();

	// 발사 시간
	private long lastShotTime = 0;

	// 보너스 아이템 리스트
	private List<BoosterItem> boosters = new ArrayList<>();

	/*
	 * Initializes the controller class. This method is automatically called after
	 * the fxml file has been loaded.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Resets GameOption when the FXML loads; update_intro resets it again when SPACE starts
		// play.
		GameOption.getInstance().NewGame();
	}

	/**
	 * Must run before any frame, because it loads the images and creates the quadtree that the
	 * update methods rely on.
	 */
	public void start(Stage primaryStage) {
		primaryStage.setTitle("Space Shooter Game");
		Canvas canvas = new Canvas(GameOption.SCREEN_WIDTH, GameOption.SCREEN_HEIGHT);
		quadtree = new Quadtree(0, new BoundingBox(0, 0, GameOption.SCREEN_WIDTH, GameOption.SCREEN_HEIGHT));

		GraphicsContext gc = canvas.getGraphicsContext2D();
		player.setImage(new Image("/egg/player.png"));
		player.setBoosterItemImage(new Image("/egg/player_booster.png"));
		player.setCollusionImage(new Image("/egg/player_collusion.png"));
		backgroundImage = new Image("/egg/space_background.png");
		asteroidImage = new Image("/egg/asteroid.png");
		bulletImage = new Image("/egg/bullet.png");
		boosterItemImage = new Image("/egg/boosteritem.png");

		StackPane root = new StackPane();
		root.getChildren().add(canvas);
		Scene scene = new Scene(root, GameOption.SCREEN_WIDTH, GameOption.SCREEN_HEIGHT);

		scene.setOnKeyPressed(e -> {
			if (!keysPressed.contains(e.getCode())) {
				keysPressed.add(e.getCode());
			}
		});
		scene.setOnKeyReleased(e -> keysPressed.remove(e.getCode()));

		primaryStage.setScene(scene);
		primaryStage.show();

		// The game loop

		gameloop = new AnimationTimer() {
			@Override
			public void handle(long now) {
				// Skips both update and draw while the pause set by a player hit is still ahead,
				// so the last drawn frame stays on screen.
				if (now < pauseUntil) return;
				switch (gameMode) {
				case play:
					update_play();
					draw_play(gc);
					break;
				case over:
					update_gameover();
					draw_gameover(gc);
					break;
				// Any mode other than play or over runs the intro pair.
				default:
					update_intro();
					draw_intro(gc);
					break;
				}
			}
		};
		gameloop.start();
		primaryStage.setOnHidden(e -> gameloop.stop());
	}

	private void generateIntroAsteroids() {
		// Caps the intro background: once more than 100 asteroids have gathered, all are dropped
		// and spawning restarts from empty.
		if (asteroids.size() > 100) {
			asteroids.clear();
		}
		// Spawns with about a 2% chance per frame; intro asteroids have zero speed and appear at a
		// random spot anywhere on screen.
		if (random.nextDouble() < 0.02) {
			double x = random.nextDouble() * GameOption.SCREEN_WIDTH;
			double y = random.nextDouble() * GameOption.SCREEN_HEIGHT;
			double speedX = 0;
			double speedY = 0;
			// The scale factor is random in [0.5, 1.5), so the clamp to [0.3, 2] never binds.
			// Example: nextDouble 0.2 gives 0.7, and a 64-pixel width becomes 44 after int
			// truncation.
			double size = Math.min(2, Math.max(0.3, random.nextDouble() + 0.5));
			// Each spawn converts the FX image to AWT, resizes it and converts it back, so every
			// asteroid gets its own scaled image.
			BufferedImage asteroidBI = SwingFXUtils.fromFXImage(asteroidImage, null);
			asteroidBI = ImgProc.resize(asteroidBI, (int) (asteroidBI.getWidth() * size),
					(int) (asteroidBI.getHeight() * size));
			Image curAsteroidImage = SwingFXUtils.toFXImage(asteroidBI, null);

			asteroids.add(new Asteroid(x, y, speedX, speedY, curAsteroidImage));
		}
	}

	private void generateNewAsteroids() {
		if (random.nextDouble() < GameOption.getInstance().getAstroidOccur()) {
			double x = random.nextDouble() * GameOption.SCREEN_WIDTH;
			double speedAstroid = GameOption.getInstance().getAstrioidSpeed();
			// With speed s, speedX falls in [-s/2, s/2) and speedY in [1, s+1); for example, s = 4
			// gives [-2, 2) and [1, 5).
			double speedX = random.nextDouble() * speedAstroid - speedAstroid / 2;
			double speedY = random.nextDouble() * speedAstroid + 1;
			double size = Math.min(2, Math.max(0.3, random.nextDouble() + 0.5));
			BufferedImage asteroidBI = SwingFXUtils.fromFXImage(asteroidImage, null);
			asteroidBI = ImgProc.resize(asteroidBI, (int) (asteroidBI.getWidth() * size),
					(int) (asteroidBI.getHeight() * size));
			Image curAsteroidImage = SwingFXUtils.toFXImage(asteroidBI, null);
			// Starts one scaled height above the top edge so the asteroid slides into view.
			double y = -(curAsteroidImage.getHeight());

			asteroids.add(new Asteroid(x, y, speedX, speedY, curAsteroidImage));
		}
	}

	private void generateNewBoosterItems() {
		// 보스터 아이템을 추가합니다.
		// boosterItemOccur이 나올 확률입니다.
		if (Math.random() < GameOption.getInstance().getBoosterItemOccur()) {
			// Items appear at y = 0 at a random x, drawn from Math.random rather than the shared
			// Random.
			boosters.add(new BoosterItem(Math.random() * GameOption.SCREEN_WIDTH, 0, boosterItemImage));
		}
	}

	private void checkCollusion() {
		// 충돌 영역에 객체를 추가합니다.
		quadtree.clear();
		for (Asteroid asteroid : asteroids) {
			if (!asteroid.collusion.get()) {
				quadtree.insert(asteroid);
			}
		}
		// 아스테로이드와 플레이어 충돌 감지
		if (!player.isCollusion()) {
			List<GameObject> playerCollisions = new ArrayList<>();
			quadtree.retrieve(playerCollisions, player);

			for (GameObject other : playerCollisions) {
				// The quadtree returns only nearby candidates, and this bounds test decides an
				// actual hit. The break limits handling to the first hit per frame.
				if (player != other && player.getBounds().intersects(other.getBounds())) {
					// 충돌한 운석을 표시합니다.
					Asteroid collided_asteroid = (Asteroid) other;
					log.trace("Player가 충돌함. 운석 " + collided_asteroid.toString());
					collided_asteroid.collusion.set(true);
					player.activateCollusion();
					GameOption.getInstance().Dead();
					// the game stands still for half a second; the window stays responsive
					pauseUntil = System.nanoTime() + 500_000_000L;
					if (GameOption.getInstance().isGameOver()) {
						gameMode = GameOption.GAME_MODE.over;
					}
					break;
				}
			}
			// Runs only when the player test ran this frame.
			asteroids.removeIf(a -> a.canDisapper());
		}

		// 아스테로이드와 Bullet 과 충돌 감지
		List<Bullet> removeBullets = new ArrayList<>();
		// The outer loop stops at the first bullet that hits, so a second bullet touching another
		// asteroid scores on the next frame instead.
		for (GameObject bullet : bullets) {
			List<GameObject> potentialCollisions = new ArrayList<>();
			quadtree.retrieve(potentialCollisions, bullet);
			boolean collusion_stop = false;

			for (GameObject other : potentialCollisions) {
				if (bullet != other && bullet.getBounds().intersects(other.getBounds())) {
					// 충돌이 발생하면 객체를 제거합니다.
					GameOption.getInstance().increaseScore(GameOption.getInstance().DESTROY_ASTEROID_SCORE);
					// The bullet is removed after the loop, but the asteroid stays in the list and
					// is only marked.
					removeBullets.add((Bullet) bullet);
					((Asteroid) other).collusion.set(true);
					collusion_stop = true;
					break;
				}
			}
			if (collusion_stop)
				break;
		}
		bullets.removeAll(removeBullets);

		// 부스터 아이템과 충돌합니다.
		quadtree.clear();
		quadtree.insertAll(boosters);

		List<GameObject> playerCollisions = new ArrayList<>();
		quadtree.retrieve(playerCollisions, player);

		for (GameObject other : playerCollisions) {
			if (player != other && player.getBounds().intersects(other.getBounds())) {
				log.trace("Booster Item Collision detected! " + other);
				// 충돌이 발생하면 부스터를 제거하고 Booster를 작동시킵니다.
				boosters.remove((BoosterItem) other);
				player.activateBooster();
				break;
			}
		}
	}

	private void update_intro() {
		generateIntroAsteroids();

		if (keysPressed.contains(KeyCode.SPACE)) {
			// Clearing keys keeps the starting SPACE from firing a bullet on the first play frame,
			// and dropping the intro asteroids makes play start empty.
			keysPressed.clear();
			asteroids.clear();
			
			GameOption.getInstance().NewGame();
			gameMode = GameOption.GAME_MODE.play;
		}
	}

	private void draw_intro(GraphicsContext gc) {
		gc.drawImage(backgroundImage, 0, 0);

		for (Asteroid asteroid : asteroids) {
			asteroid.draw(gc);
		}
		dashboard.draw_intro(gc);
	}

	private void update_play() {

		// Everything moves before checkCollusion so the tests use this frame's positions.
		generateNewAsteroids();
		generateNewBoosterItems();
		player.update(keysPressed);
		update_bullets();
		update_boosteritems();
		update_asteroids();
		checkCollusion();

	}

	private void update_bullets() {
		// Fire bullet
		if (keysPressed.contains(KeyCode.SPACE)) {
			long currentTime = System.currentTimeMillis();
			// While SPACE is held, at most one bullet is fired per SHOOT_DELAY milliseconds,
			// measured with wall-clock time.
			if (currentTime - lastShotTime >= GameOption.SHOOT_DELAY) {
				bullets.add(new Bullet(player.getShootX(), player.getShootY(), bulletImage));
				lastShotTime = currentTime;
			}
		}
		for (Bullet bullet : bullets) {
			bullet.update();
		}
		bullets.removeIf(bullet -> bullet.isOffScreen(GameOption.SCREEN_HEIGHT));

	}

	private void update_boosteritems() {
		for (BoosterItem booster : boosters) {
			booster.update();
		}
		boosters.removeIf(booster -> booster.isOffScreen(GameOption.SCREEN_HEIGHT));
	}

	private void update_asteroids() {
		// Update asteroids
		for (Asteroid asteroid : asteroids) {
			asteroid.update();
		}

		// 아스테로이드 스코어 주기
		GameOption.getInstance().increaseScore();

		// Asteroids are tested against both width and height, while bullets and items are tested
		// against height only.
		asteroids.removeIf(asteroid -> asteroid.isOffScreen(GameOption.SCREEN_WIDTH, GameOption.SCREEN_HEIGHT));
	}

	private void draw_play(GraphicsContext gc) {

		gc.drawImage(backgroundImage, 0, 0);

		// Later draws paint over earlier ones, so the dashboard always ends up on top.
		player.draw(gc);
		for (Asteroid asteroid : asteroids) {
			asteroid.draw(gc);
		}

		for (Bullet bullet : bullets) {
			bullet.draw(gc);
		}
		for (BoosterItem booster : boosters) {
			booster.draw(gc);
		}

		dashboard.draw_play(gc);
	}

	private void update_gameover() {
		// Continue generating asteroids during game over
		generateNewAsteroids();

		for (Asteroid asteroid : asteroids) {
			asteroid.update();
		}

		asteroids.removeIf(asteroid -> asteroid.isOffScreen(GameOption.SCREEN_WIDTH, GameOption.SCREEN_HEIGHT));
		if (keysPressed.contains(KeyCode.SPACE)) {
			keysPressed.clear();
			asteroids.clear();
			
			// Goes back to intro rather than straight to play; GameOption is reset only when play
			// starts from intro.
			gameMode = GameOption.GAME_MODE.intro;
		}

	}

	private void draw_gameover(GraphicsContext gc) {
		gc.drawImage(backgroundImage, 0, 0);

		for (Asteroid asteroid : asteroids) {
			asteroid.draw(gc);
		}
		dashboard.draw_gameover(gc);
	}
}
