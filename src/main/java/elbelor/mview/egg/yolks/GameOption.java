/*
 * Holds the game's fixed settings and one shared instance of the changing state: score, lives,
 * high score and the asteroid and booster difficulty values. Play code reads it through
 * getInstance, adds points through increaseScore and calls Dead for each lost life. Passing the
 * next bonus threshold adds a life, moves the threshold up by 10000 and raises asteroid frequency
 * and speed.
 */
package elbelor.mview.egg.yolks;

public class GameOption {
	// Game Attributes
	public final static int  SCREEN_WIDTH  = 1024;
	public final static int  SCREEN_HEIGHT = 1024;
	public final static int  TOP_DASHBOARD_HEIGHT = 100;
	public final static int  BOTTOM_HEIGHT = 130;
	public final static long SHOOT_DELAY = 4000L;
	public final static long BOOST_DURATION = 5000L;
	public final static long COLLUSION_DURATION = 8000L;

	public enum GAME_MODE {
		intro,
		play,
		over
	};

	// Game scores
	final int DEDUCTED = 1000;
	final int BONUS_SCORE = 10000;
	final double MORE_DIFFICULT = 0.01;
	final double MORE_SPEED = 1;

	public final int DESTROY_ASTEROID_SCORE = 100;

	int score;
	int lives;
	int highscore;
	int nextbonus;
	private int startHighscore;
	
	double probabilityAstroidOccur;
	double probabilityBoosterItemOccur;
	double speedAstroid;
	double speedBoosterItem;
	
	private static final GameOption instance = new GameOption();
	
	public static GameOption getInstance() { return instance;}
	
	private GameOption() {
		score = 0;
		lives = 3;
		highscore = 0;
		nextbonus = BONUS_SCORE;
		
		probabilityAstroidOccur = 0.02;
		probabilityBoosterItemOccur = 0.001;
		speedAstroid = 5;
		speedBoosterItem = 5;
		
		NewGame();
	}
	
	public int getScore() {
		return score;
	}

	public int getLives() {
		return lives;
	}
	
	public void setLives(int lives) {
		this.lives = lives;
    }
	
	public int getHighscore() {
		return highscore;
	}

	// Doing game

	public void NewGame() {
		// Only the score, the lives and the baseline high score reset here; nextbonus and the
		// difficulty values keep their current levels.
		startHighscore = highscore;
		score = 0;
		lives = 3;
	}
	
	public int Dead() {
		lives--;
		if (lives > 0) {
			// If the high score was set during this game, it drops along with the score but not
			// below its value at game start: with a start of 5000, a score and high score of 7000
			// become 6000 each.
			if (highscore == score && score > startHighscore)
				highscore = Math.max(startHighscore, highscore - DEDUCTED);
			// When lives reach zero, neither the score nor the high score is reduced.
			score = Math.max(0, score - DEDUCTED);
		}
		return lives;
	}
	
	public int increaseScore() {
		score += 1;
		if (score > highscore)
			highscore = score;

		if (score > nextbonus) {
			moreDifficult();

			nextbonus += BONUS_SCORE;
			lives++;
		}
		return score;
	}

	public int increaseScore(int addScore) {
		score += addScore;
		if (score > highscore)
			highscore = score;

		if (score > nextbonus) {
			moreDifficult();

			nextbonus += BONUS_SCORE;
			lives++;
		}
		return score;
	}

	public boolean isGameOver() {
		if (lives <= 0)
			return true;
		else
			return false;
	}
	
	public double getAstroidOccur() {
		return probabilityAstroidOccur;
	}
	
	public double getAstrioidSpeed() {
		return speedAstroid;
	}
	
	public double getBoosterItemOccur() {
		return probabilityBoosterItemOccur;
	}
	
	public double getBoosterItemSpeed() {
		return speedBoosterItem;
	}

	public void moreDifficult() {
		probabilityAstroidOccur += MORE_DIFFICULT;
		speedAstroid += MORE_SPEED;
	}
}
