/*
 * Runs a weapon attached to its owner actor in one of two modes. A cannon that targets the player
 * fires straight at the player whenever both timers have run out. Any other cannon uses two calls
 * to fire(): the first starts aiming, update then sweeps aimOffset back and forth across the
 * facing axis, draw shows a marker at the aim point, and the second call launches a shot toward
 * that point. Its projectiles are drawn along a parabolic arc. aimSweepSpeed, maxArcHeight and
 * sprites are static, so every Cannon shares them and each new instance or loadSprites call
 * overwrites them.
 */
import javax.microedition.lcdui.Graphics;

public final class Cannon extends Actor {
	/**
	 * Sweep rate of aimOffset, in offset units per 1000 units of elapsed time, since update
	 * divides by 1000.
	 */
	private static int aimSweepSpeed;
	/**
	 * Arc height scale for drawn projectiles; the arc's actual peak is a quarter of this value,
	 * reached halfway through the flight.
	 */
	private static int maxArcHeight;
	private boolean aiming;
	/**
	 * Signed sideways offset of the aim point, kept within plus or minus the sweep limit by
	 * update. Starting to aim does not reset it, so a new aim resumes from the last offset.
	 */
	private int aimOffset;
	/**
	 * Either +1 or -1 once aiming has started; each bounce at the sweep limit negates it.
	 */
	private byte sweepDirection;
	private static TileMap sprites;
	private TileMap effects;
	/**
	 * After aimAt these hold the aim point relative to the owner's pivot, but draw overwrites them
	 * with world coordinates by adding the pivot, so fire calls aimAt again before using them.
	 */
	private int aimX;
	private int aimY;
	/**
	 * Time left before the next shot is allowed; fire adds shotInterval to it and update counts it
	 * down to 0.
	 */
	private short shotTimer;

	public Cannon(final GameController battlefield, final MapActor owner, final Viewport target, final int index, final boolean targetsPlayer, final int sub) {
		super(battlefield, owner, index, targetsPlayer, sub);
		// These statics are rewritten by every constructor, so all cannons use the values read by
		// the latest one.
		aimSweepSpeed = MapLoader.tileData[2][0][0];
		maxArcHeight = MapLoader.tileData[2][1][0];
		sprites = ResourceManager.getInstance().bullets;
		effects = ResourceManager.getInstance().effects;
	}

	/**
	 * This sets aimX and aimY on a circle of radius getReach() along the facing axis. The other
	 * axis is aimOffset, and the clamp result is kept as given.
	 */
	private void aimAt(final int direction) {
		// Direction 1 fixes aimY positive, 3 fixes aimY negative, 0 fixes aimX positive and 2
		// fixes aimX negative; any other value leaves the aim unchanged. With reach 100 and
		// aimOffset 60, otherSquared is 10000 - 3600 = 6400, and its root, 80, becomes the
		// coordinate along the facing axis. Because update keeps aimOffset within about 0.34 of
		// reach, otherSquared stays positive.
		final int reach = this.getReach();
		if (direction == 1) {
			this.aimX = -this.aimOffset;
			final int otherSquared = reach * reach - this.aimX * this.aimX;
			this.aimY = MathUtil.searchSqrt(otherSquared, 0, otherSquared);
			return;
		}
		if (direction == 3) {
			this.aimX = this.aimOffset;
			final int otherSquared = reach * reach - this.aimX * this.aimX;
			this.aimY = -MathUtil.searchSqrt(otherSquared, 0, otherSquared);
			return;
		}
		if (direction == 0) {
			this.aimY = this.aimOffset;
			final int otherSquared = reach * reach - this.aimY * this.aimY;
			this.aimX = MathUtil.searchSqrt(otherSquared, 0, otherSquared);
			return;
		}
		if (direction == 2) {
			this.aimY = -this.aimOffset;
			final int otherSquared = reach * reach - this.aimY * this.aimY;
			this.aimX = -MathUtil.searchSqrt(otherSquared, 0, otherSquared);
		}
	}

	protected final void onReload() {
	}

	public final void update(final int elapsed, final int x, final int y) {
		// Both timers are clamped at 0 so a long frame cannot push them below 0, which fire's
		// checks would otherwise have to absorb.
		this.cooldown -= elapsed;
		if (this.cooldown < 0) {
			this.cooldown = 0;
		}
		this.shotTimer -= elapsed;
		if (this.shotTimer < 0) {
			this.shotTimer = 0;
		}
		if (this.aiming) {
			// the aim sweeps back and forth within 350/1024 of the range
			this.aimOffset += this.sweepDirection * elapsed * aimSweepSpeed / 1000;
			// With reach 1024 the limit is 1024 * 350 >> 10 = 350.
			final int sweepLimit = this.getReach() * 350 >> 10;
			if (this.sweepDirection > 0 && this.aimOffset > sweepLimit) {
				// Overshoot is folded back inside the limit: with limit 350 an offset of 360
				// becomes 340, and the direction flips.
				this.aimOffset = sweepLimit - (this.aimOffset - sweepLimit);
				this.sweepDirection = (byte)-this.sweepDirection;
			} else if (this.sweepDirection < 0 && this.aimOffset < -sweepLimit) {
				// This mirrors the upper bounce: with limit 350 an offset of -360 becomes -340.
				this.aimOffset = -sweepLimit + (-this.aimOffset - sweepLimit);
				this.sweepDirection = (byte)-this.sweepDirection;
			}
		}
	}

	/**
	 * Re-reads the bullet sheet into the static field shared by all cannons.
	 */
	public final void loadSprites() {
		sprites = ResourceManager.getInstance().bullets;
	}

	/**
	 * A cannon is idle exactly when it is not aiming, the opposite of canAttack.
	 */
	public final boolean isIdle() {
		if (!this.aiming) {
			return true;
		}
		return false;
	}

	public final boolean canAttack() {
		return this.aiming;
	}

	public final boolean isAutomatic() {
		return false;
	}

	public final boolean isDead() {
		return false;
	}

	public final boolean isVisible() {
		return false;
	}

	/**
	 * Cannons that target the player shoot at his position. Others need one call to start aiming
	 * and a second call to fire along the current aim. Both paths add shotInterval to shotTimer as the
	 * reload time.
	 */
	public final void fire() {
		if (this.targetsPlayer) {
			// Both the per-shot timer and the weapon cooldown must be at 0, or the call does
			// nothing.
			if (this.shotTimer <= 0 && this.cooldown <= 0) {
				final int midX = this.owner.getCenterX();
				final int midY = this.owner.getCenterY();
				final Viewport player;
				// The shot aims from the owner's center at the player's min corner, not at the
				// player's center.
				int dx = (player = this.battlefield.getPlayer()).getMinX() - midX;
				int dy = player.getMinY() - midY;
				this.shotTimer += this.shotInterval;
				// At least 1, so a player on the midpoint does not divide by zero.
				final int distance = Math.max(1, Sprite.distance(dx, dy));
				// The aim vector is scaled to length shotSpeed.
				dx = dx * this.shotSpeed / distance;
				dy = dy * this.shotSpeed / distance;
				// The projectile starts at the owner's left edge and top edge, shifted by the side
				// top offset; the aimed path below uses the same start point.
				final Projectile projectile = new Projectile(this.battlefield, this, this.shooter, this.owner.getX() + this.owner.getLeftEdge(), this.owner.getY() + this.owner.getTopEdge() + this.owner.getSideTopOffsetY(), this.owner.getNegSideTopOffsetY(), dx, dy, this.shotSpeed, distance, false, this.shotDelay);
				this.battlefield.addProjectile(projectile);
				// The player-targeting path uses useRoundEndless, and the aimed path uses
				// useRound.
				this.useRoundEndless();
				this.owner.setShooting(true);
			}
			return;
		}
		// Needs at least one round in reserve or clip; the first call that passes these checks
		// only starts the sweep and does not charge the timer.
		if (this.reserve + this.clip > 0 && this.shotTimer <= 0 && this.cooldown <= 0) {
			if (!this.aiming) {
				this.aiming = true;
				this.sweepDirection = 1;
				return;
			}
			this.shotTimer += this.shotInterval;
			// aimAt uses the owner's current facing, and the next two lines turn the
			// pivot-relative aim point into an offset from the launch point.
			this.aimAt(this.owner.getDirection());
			final int dx = this.aimX + this.owner.getPivotX() - (this.owner.getX() + this.owner.getLeftEdge());
			final int dy = this.aimY + this.owner.getPivotY() - (this.owner.getY() + this.owner.getTopEdge() + this.owner.getSideTopOffsetY());
			final int distance = Sprite.distance(dx, dy);
			final int velocityX = dx * this.shotSpeed / distance;
			final int velocityY = dy * this.shotSpeed / distance;
			final Projectile projectile = new Projectile(this.battlefield, this, this.shooter, this.owner.getX() + this.owner.getLeftEdge(), this.owner.getY() + this.owner.getTopEdge() + this.owner.getSideTopOffsetY(), this.owner.getNegSideTopOffsetY(), velocityX, velocityY, this.shotSpeed, distance, false, this.shotDelay);
			this.battlefield.addProjectile(projectile);
			this.useRound();
			// Clearing aiming means the next fire call starts a new sweep rather than firing
			// again.
			this.aiming = false;
			this.owner.setShooting(true);
		}
	}

	public final void stopAiming() {
	}

	public final boolean isAiming() {
		return false;
	}

	public final void attack(final Viewport viewport, final Projectile projectile) {
		// A hit and a miss both apply the effect and spawn effect 0 at the projectile's position;
		// a miss passes no viewport.
		this.applyEffect(viewport, projectile);
		this.battlefield.addEffect(0, projectile.getX(), projectile.getY());
	}

	public final void onMiss(final Projectile projectile) {
		this.applyEffect(null, projectile);
		this.battlefield.addEffect(0, projectile.getX(), projectile.getY());
	}

	public final void cancelAim() {
		// Aiming stops without firing, and update stops moving aimOffset.
		this.aiming = false;
	}

	public final void dropTarget() {
	}

	public final void drawProjectile(final Graphics graphics, final Camera camera, final Projectile projectile) {
		// parabolic arc height from the fraction of the flight already covered
		final int progress = (projectile.getLife() << 10) / projectile.getMaxLife();
		// arcFactor = p - p*p/1024 is 0 at both ends and peaks at 256 when p is 512.
		final int arcFactor = progress - (progress * progress >> 10);
		// With maxArcHeight 80 at mid-flight, the arc is 80 * 256 / 1024 = 20, which is subtracted
		// from y so the shot rises on screen.
		final int arcHeight = Cannon.maxArcHeight * arcFactor / 1024;
		// World to screen: the camera offset is scaled by LevelMap.scale in 1/1024 units, and
		// adding 512 before the shift rounds to the nearest pixel; 88 and 104 then shift the
		// result on screen.
		final int screenX = (projectile.getX() - camera.getX()) * LevelMap.scale + 512 >> 10;
		final int screenY = (projectile.getY() - arcHeight - camera.getY()) * LevelMap.scale + 512 >> 10;
		// Row 8 of the bullet sheet is animated with one column per 100 units of flight time, and
		// drawAnimated wraps the column.
		Cannon.sprites.drawAnimated(graphics, 8, projectile.getFlightTime() / 100, screenX + 88, screenY + 104, 1);
	}

	public final void draw(final Graphics graphics, final Camera camera, final int direction) {
		if (this.aiming) {
			// The aim is recomputed from the direction passed in, and the pivot is added, so aimX
			// and aimY hold world coordinates after this.
			this.aimAt(direction);
			final int pivotX = this.owner.getPivotX();
			final int pivotY = this.owner.getPivotY();
			final int aimX = this.aimX + pivotX;
			this.aimX = aimX;
			final int aimY = this.aimY + pivotY;
			this.aimY = aimY;
			final int screenX = (aimX - camera.getX()) * LevelMap.scale + 512 >> 10;
			final int screenY = (aimY - camera.getY()) * LevelMap.scale + 512 >> 10;
			this.effects.drawAnimated(graphics, 4, 0, screenX + 88, screenY + 104, 0);
		}
	}
}
