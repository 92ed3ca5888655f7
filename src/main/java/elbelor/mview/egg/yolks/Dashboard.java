/*
 * Draws the text for the three screens onto a canvas from GameOption's current values: the title,
 * the in-play status bar and the game-over summary. Most text is drawn twice, first in a
 * contrasting colour offset by two pixels and then at the real position, which gives a drop
 * shadow.
 */
package elbelor.mview.egg.yolks;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class Dashboard {
	/**
	 * Scores are stored in units 100 times finer than shown, and integer division drops the rest,
	 * so an internal 12345 displays as 123.
	 */
	int SCORE_RATIO = 100;
	
	public void draw_intro(GraphicsContext gc) {
		// Title
		gc.setFont(new Font("Arial", 120));
		gc.setFill(Color.BLACK);
		gc.fillText("Space Egg", 202, 402);
		gc.setFill(Color.LIGHTGRAY);
		gc.fillText("Space Egg", 200, 400);
		
		// Press space-bar
		gc.setFont(new Font("Arial", 40));
		gc.setFill(Color.BLACK);
		gc.fillText("Press space-bar to start", 302, 802);
		gc.setFill(Color.WHITE);
		gc.fillText("Press space-bar to start", 300, 800);
	}
	
	public void draw_play(GraphicsContext gc) {
		gc.setFill(Color.GRAY);
		gc.setGlobalAlpha(0.7);
		gc.fillRect(0,0,GameOption.SCREEN_WIDTH,GameOption.TOP_DASHBOARD_HEIGHT);
		// Alpha goes back to 1 right after the strip so the text and anything drawn later stay
		// opaque.
		gc.setGlobalAlpha(1);
		gc.setFont(new Font("Arial", 40));
		gc.setFill(Color.WHITE);
		gc.fillText(String.format("High Score : %d", (GameOption.getInstance().getHighscore() / SCORE_RATIO)), 20, 35);		
		gc.fillText(String.format("Score : %d", (GameOption.getInstance().getScore() / SCORE_RATIO)), GameOption.SCREEN_WIDTH - 300, 35);
		// Lives are shown as stored, without the score ratio.
		gc.fillText(String.format("Lives : %d", GameOption.getInstance().getLives()), GameOption.SCREEN_WIDTH - 300, 85);
	}
	
	public void draw_gameover(GraphicsContext gc) {
		// Title
		gc.setFont(new Font("Arial", 120));
		gc.setFill(Color.WHITE);
		gc.fillText("Game Over", 202, 402);
		gc.setFill(Color.DARKGRAY);
		gc.fillText("Game Over", 200, 400);
		
		gc.setFont(new Font("Arial", 40));
		gc.setFill(Color.BLACK);
		gc.fillText(String.format("Your score is : %d", GameOption.getInstance().getScore() / SCORE_RATIO), 302, 602);
		gc.fillText(String.format("High Score : %d", GameOption.getInstance().getHighscore() / SCORE_RATIO), 302, 707);
		gc.setFill(Color.WHITE);
		gc.fillText(String.format("Your score is : %d", GameOption.getInstance().getScore() / SCORE_RATIO), 300, 600);		
		gc.fillText(String.format("High Score : %d", GameOption.getInstance().getHighscore() / SCORE_RATIO), 300, 705);
		
		// Press space-bar
		gc.setFill(Color.BLACK);
		gc.fillText("Press space-bar to start", 302, 852);
		gc.setFill(Color.WHITE);
		gc.fillText("Press space-bar to start", 300, 850);
	}
}
