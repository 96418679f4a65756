/*
 * Draws a label with an optional second line that rises from its start position and expires after
 * 1000 time units. update moves it up at 1000 units per 1000 of elapsed time and returns false
 * once its life runs out, so the caller can drop it. draw maps the position through the camera
 * when one is given and temporarily switches the shared string table to a different sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingText {
	private char[] text;
	private char[] subtext;
	private int posX;
	private int posY;
	private int speedY;
	private int life;

	public FloatingText(final char[] text, final char[] subtext, final int posX, final int posY) {
		this.text = text;
		this.subtext = subtext;
		this.posX = posX;
		this.posY = posY;
		// The lifetime, counted down by elapsed time in update.
		this.life = 1000;
		this.speedY = -1000;
	}

	public final boolean update(final int elapsed) {
		this.life -= elapsed;
		if (this.life <= 0) {
			return false;
		}
		// Moving up at 1000 units per 1000 of elapsed time means an elapsed of 16 lowers posY by
		// 16.
		this.posY += this.speedY * elapsed / 1000;
		return true;
	}

	public final void draw(final Graphics graphics, final Camera camera) {
		int screenX;
		int screenY;
		if (camera != null) {
			screenX = (this.posX - camera.getX()) * LevelMap.scale + 512 >> 10;
			screenY = (this.posY - camera.getY()) * LevelMap.scale + 512 >> 10;
		} else {
			// Without a camera the position is only scaled, with no camera offset and no rounding.
			screenX = this.posX * LevelMap.scale >> 10;
			screenY = this.posY * LevelMap.scale >> 10;
		}
		final BitmapFont stringTable = GameController.getStringTable();
		// The shared string table's sheet is swapped for this draw and set back to background
		// afterwards, so other text keeps its usual sheet.
		stringTable.setSheet(ResourceManager.getInstance().backgroundCopy);
		stringTable.drawChars(graphics, this.text, screenX + 88, screenY + 104, 3);
		if (this.subtext != null) {
			// The subtext is drawn one line height of the current sheet below the main text.
			stringTable.drawChars(graphics, this.subtext, screenX + 88, screenY + 104 + stringTable.getSheet().getLineHeight(), 3);
		}
		stringTable.setSheet(ResourceManager.getInstance().background);
	}
}
