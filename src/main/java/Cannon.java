import javax.microedition.lcdui.Graphics;

public final class Cannon extends Actor {
	/**
	 * These are static, so every Cannon shares the values set by the most recent constructor.
	 */
	private static int gravity;
	private static int cannonScale;
	private boolean firing;
	private int velocity;
	private byte direction;
	private static TileMap sprites;
	private TileMap hud;
	private int posX;
	private int posY;
	private short cooldown3;

	public Cannon(final GameController battlefield, final MapActor mapActor, final Viewport room, final int damage, final boolean b, final int n) {
		super(battlefield, mapActor, damage, b, n);
		gravity = MapLoader.tileData[2][0][0];
		cannonScale = MapLoader.tileData[2][1][0];
		sprites = ResourceManager.getInstance().bullets;
		hud = ResourceManager.getInstance().effects;
	}

	/**
	 * This sets posX and posY on a circle of radius getPoints() along the facing axis. The other
	 * axis is velocity, and the clamp result is kept as given.
	 */
	private void aimAt(final int direction) {
		final int points = this.getPoints();
		if (direction == 1) {
			this.posX = -this.velocity;
			final int n = points * points - this.posX * this.posX;
			this.posY = MathUtil.searchSqrt(n, 0, n);
			return;
		}
		if (direction == 3) {
			this.posX = this.velocity;
			final int n2 = points * points - this.posX * this.posX;
			this.posY = -MathUtil.searchSqrt(n2, 0, n2);
			return;
		}
		if (direction == 0) {
			this.posY = this.velocity;
			final int n3 = points * points - this.posY * this.posY;
			this.posX = MathUtil.searchSqrt(n3, 0, n3);
			return;
		}
		if (direction == 2) {
			this.posY = -this.velocity;
			final int n4 = points * points - this.posY * this.posY;
			this.posX = -MathUtil.searchSqrt(n4, 0, n4);
		}
	}

	protected final void onFrameChange() {
	}

	public final void moveTo(final int n, final int n2, final int n3) {
		// Both cooldowns count down by the elapsed time and stop at zero.
		this.cooldown -= n;
		if (this.cooldown < 0) {
			this.cooldown = 0;
		}
		this.cooldown3 -= n;
		if (this.cooldown3 < 0) {
			this.cooldown3 = 0;
		}
		if (this.firing) {
			// the aim sweeps back and forth within 350/1024 of the range
			this.velocity += this.direction * n * gravity / 1000;
			final int n4 = this.getPoints() * 350 >> 10;
			if (this.direction > 0 && this.velocity > n4) {
				this.velocity = n4 - (this.velocity - n4);
				this.direction = (byte)-this.direction;
			} else if (this.direction < 0 && this.velocity < -n4) {
				this.velocity = -n4 + (-this.velocity - n4);
				this.direction = (byte)-this.direction;
			}
		}
	}

	public final void onStart() {
		sprites = ResourceManager.getInstance().bullets;
	}

	public final boolean isAlive() {
		if (!this.firing) {
			return true;
		}
		return false;
	}

	public final boolean canAttack() {
		return this.firing;
	}

	public final boolean canMove() {
		return false;
	}

	public final boolean isDead() {
		return false;
	}

	public final boolean isVisible() {
		return false;
	}

	/**
	 * Player-owned cannons shoot at the player's position. Others need one call to start aiming
	 * and a second call to fire along the current aim. Both paths add damage to cooldown3 as the
	 * reload time.
	 */
	public final void onDestroy() {
		if (this.playerOwned) {
			final Cannon cannon = this;
			if (cannon.cooldown3 <= 0 && cannon.cooldown <= 0) {
				final int midX = cannon.room.getCenterX();
				final int midY = cannon.room.getCenterY();
				final Viewport player;
				int n = (player = this.battlefield.getPlayer()).getMinX() - midX;
				int n2 = player.getMinY() - midY;
				cannon.cooldown3 += cannon.damage;
				// At least 1, so a player on the midpoint does not divide by zero.
				final int distance = Math.max(1, Sprite.distance(n, n2));
				// The aim vector is scaled to length hitPoints.
				n = n * cannon.hitPoints / distance;
				n2 = n2 * cannon.hitPoints / distance;
				final Projectile projectile = new Projectile(this.battlefield, cannon, cannon.target, cannon.room.getX() + cannon.room.getLeftEdge(), cannon.room.getY() + cannon.room.getTopEdge() + cannon.room.getCenterOffsetX(), cannon.room.getNegOffsetX(), n, n2, cannon.hitPoints, distance, false, cannon.speed);
				this.battlefield.addEntity(projectile);
				cannon.stepFrame();
				cannon.room.setSuspended(true);
			}
			return;
		}
		final Cannon cannon2 = this;
		if (cannon2.remainder + cannon2.frame > 0 && cannon2.cooldown3 <= 0 && cannon2.cooldown <= 0) {
			if (!cannon2.firing) {
				cannon2.firing = true;
				cannon2.direction = 1;
				return;
			}
			cannon2.cooldown3 += cannon2.damage;
			cannon2.aimAt(cannon2.room.getDirection());
			final int n3 = cannon2.posX + cannon2.room.getPivotX() - (cannon2.room.getX() + cannon2.room.getLeftEdge());
			final int n4 = cannon2.posY + cannon2.room.getPivotY() - (cannon2.room.getY() + cannon2.room.getTopEdge() + cannon2.room.getCenterOffsetX());
			final int distance2 = Sprite.distance(n3, n4);
			final int n5 = n3 * cannon2.hitPoints / distance2;
			final int n6 = n4 * cannon2.hitPoints / distance2;
			final Projectile projectile2 = new Projectile(this.battlefield, cannon2, cannon2.target, cannon2.room.getX() + cannon2.room.getLeftEdge(), cannon2.room.getY() + cannon2.room.getTopEdge() + cannon2.room.getCenterOffsetX(), cannon2.room.getNegOffsetX(), n5, n6, cannon2.hitPoints, distance2, false, cannon2.speed);
			this.battlefield.addEntity(projectile2);
			cannon2.advanceFrame();
			cannon2.firing = false;
			cannon2.room.setSuspended(true);
		}
	}

	public final void onHit() {
	}

	public final boolean checkCollision() {
		return false;
	}

	public final void attack(final Viewport viewport, final Projectile projectile) {
		this.applyEffect(viewport, projectile);
		this.battlefield.setLevelCell(0, projectile.getX(), projectile.getY());
	}

	public final void steer(final Projectile projectile) {
		this.applyEffect(null, projectile);
		this.battlefield.setLevelCell(0, projectile.getX(), projectile.getY());
	}

	public final void onEnter() {
		this.firing = false;
	}

	public final void onExit() {
	}

	public final void drawAt(final Graphics graphics, final Camera camera, final Projectile projectile) {
		// parabolic arc height from the fraction of the flight already covered
		final int n = (projectile.getLife() << 10) / projectile.getMaxLife();
		final int n2 = n + -(n * n >> 10);
		final int bulletScale = Cannon.cannonScale * n2 / 1024;
		// Fixed-point scale over 1024, rounded by the added 512. The 88 and 104 added later shift
		// the result to the screen centre.
		final int n3 = (projectile.getX() - camera.getX()) * LevelMap.scale + 512 >> 10;
		final int n4 = (projectile.getY() - bulletScale - camera.getY()) * LevelMap.scale + 512 >> 10;
		Cannon.sprites.drawAnimated(graphics, 8, projectile.getDamage() / 100, n3 + 88, n4 + 104, 1);
	}

	public final void draw(final Graphics graphics, final Camera camera, final int direction) {
		if (this.firing) {
			this.aimAt(direction);
			final int pivotX = this.room.getPivotX();
			final int pivotY = this.room.getPivotY();
			final int posX = this.posX + pivotX;
			// The aim point is stored back in world coordinates, which aimAt overwrites on the
			// next call.
			this.posX = posX;
			final int posY = this.posY + pivotY;
			this.posY = posY;
			final int n = (posX - camera.getX()) * LevelMap.scale + 512 >> 10;
			final int n2 = (posY - camera.getY()) * LevelMap.scale + 512 >> 10;
			this.hud.drawAnimated(graphics, 4, 0, n + 88, n2 + 104, 0);
		}
	}
}
