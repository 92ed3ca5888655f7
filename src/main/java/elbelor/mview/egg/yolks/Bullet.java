package elbelor.mview.egg.yolks;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

public class Bullet extends GameObject {
    private double BULLET_SPEED = -2.0; // Negative for upward movement

    public Bullet(double startX, double startY, Image image) {
        super(startX, startY);
        super.setImage(image);
        x -= bounds.getWidth() / 2;
        y -= bounds.getHeight() / 2;
    }

    @Override
    public void update() {
        y += BULLET_SPEED;
        super.update();
    }

    @Override
    public void draw(GraphicsContext gc) {
        // Drawn with (x, y) as the top-left corner, matching the inherited bounds.
        gc.drawImage(image, x, y);
    }

    public boolean isOffScreen(double screenHeight) {
        // The screen height is unused: bullets only move up, so the top is the only exit.
        return y < 0;
    }
}
